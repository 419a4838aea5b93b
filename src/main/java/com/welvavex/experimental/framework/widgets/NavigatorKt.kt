package com.welvavex.experimental.framework.widgets
