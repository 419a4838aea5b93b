package com.welvavex.experimental.framework.material
