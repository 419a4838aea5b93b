/*
 * Registration outcomes; because the enum is private, only code in this file can use it.
 */
package com.welvavex.unity.location

private enum class RegistrationResult
{
    OK,
    NoNetwork,
    Unauthorized
}
