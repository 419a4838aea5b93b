package com.welvavex.unity.cityworks.costs
