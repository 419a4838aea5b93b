package com.welvavex.unity.ui.appscreen
