package com.welvavex.unity.ui.mapresults
