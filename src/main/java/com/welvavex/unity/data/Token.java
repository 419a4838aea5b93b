/*
 * Holds a server-issued JWT string with its expiry, and reads the sub-tenant fields out of the
 * token's JSON payload whenever the token is set. setOffset compares the token's issue time with
 * the device clock and stores the difference. isExpired adds that difference to the device time,
 * so expiry is judged in server time. setExpires must be called before isExpired, and setOffset
 * needs the token to be set first.
 */
package com.welvavex.unity.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;
import com.welvavex.common.annotations.DontObfuscate;
import com.welvavex.common.util.Base64;
import com.welvavex.common.util.LogUtils;
import com.welvavex.util.android.JsonUtils;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * This class represents a token that we obtained from the server.
 */
@DontObfuscate
public class Token
{
    private Date expires;
    private String token;
    private Long subTenant;
    private boolean subTenantRestricted;
    /**
     * Offset between server and client time, decoded from the issue time of the JWT token. Used to adjust the client
     * time when checking for expiry.
     */
    private long serverTimeOffset = 0;

    public Date getExpires()
    {
        return expires;
    }

    public Token setExpires(Date expires)
    {
        this.expires = expires;
        return this;
    }

    public String getToken()
    {
        return token;
    }

    public Token setToken(String token)
    {
        this.token = token;

        try
        {
            // Parsing here keeps subTenant and subTenantRestricted in step with the token; if
            // parsing fails the exception is only logged and both fields keep their earlier
            // values.
            Payload payload = getPayload(token);

            if (payload != null)
            {
                subTenant = payload.getSubTenant();
                // A payload without the restricted flag counts as unrestricted.
                subTenantRestricted = (payload.isSubTenantRestricted() != null) ? payload.isSubTenantRestricted() : false;
            }
        }
        catch (IOException e)
        {
            LogUtils.et("Unexpected error reading token payload", e);
        }
        return this;
    }

    /**
     * Get if token is expired, this will compensate for time differences between the client and server based on the stored offset.
     * @param nowDate The time that the is being compared to check for expiry (note this is the time on the device calling this method).
     * @return True if the token is or has expired.
     */
    public boolean isExpired(final Date nowDate)
    {
        // Example: with an offset of +5000 ms, a device time of 10:00:00 is treated as 10:00:05
        // server time before comparing.
        final long nowinMsAdjusted = nowDate.getTime() + serverTimeOffset;
        final long expiryInMsAdjusted = expires.getTime();
    	final long bufferInMs = 20000;

        // The 20-second buffer reports a token as expired early: with 15000 ms left the result is
        // true, with 25000 ms left it is false.
        return ((expiryInMsAdjusted - nowinMsAdjusted) < bufferInMs);
    }
    
    /**
    * Calculate the time offset between the server and client.
    * @param todayDate The client date where the calculation is being made
    */
    public Token setOffset(final Date todayDate)
    {
        try
        {
            JWT jwt = JWTParser.parse(token);
            JWTClaimsSet claimsSet = jwt.getJWTClaimsSet();
            Date serverDate = claimsSet.getIssueTime();

            // A positive offset means the server clock is ahead; an issue time of 12:00:30 against
            // a device time of 12:00:00 gives 30000.
            serverTimeOffset = serverDate.getTime() - todayDate.getTime();

            final long twoMinutesInMs = 120000;

            if (Math.abs(serverTimeOffset) > twoMinutesInMs)
            {
                LogUtils.w("Server and client times differ by more than 2 minutes, we will attempt to compensate when determining token expiry time. Difference (ms) " + serverTimeOffset);
            }
        }
        catch (Exception ex)
        {
            // Any failure, such as an unparsable token or a missing issue time, is logged and
            // leaves the previous offset unchanged.
            LogUtils.e("Error calculating server time offset for JWT token.", ex);
        }

        return this;
    }

    public Payload getPayload()
    {
        try
        {
            // This instance variant turns the IOException into a null result, so callers only need
            // a null check.
            return getPayload(token);
        }
        catch (IOException e)
        {
            LogUtils.et("Failed to parse Unity token payload.", e);
            return null;
        }
    }

    public static Payload getPayload(String token) throws
            IOException
    {
        // The payload is the second dot-separated segment of the JWT; the dot is quoted because
        // split takes a regular expression.
        String[] tokenParts = token.split(Pattern.quote("."));
        String payload = tokenParts[1];
        byte[] payloadDecoded = Base64.decode(payload);
        if (payloadDecoded != null)
        {
            // The decoded bytes become text in the platform default charset before Jackson maps
            // the JSON onto Payload.
            String payloadString = new String(payloadDecoded);
            return JsonUtils.getSharedObjectMapper().readValue(payloadString, Payload.class);
        }
        else
        {
            LogUtils.e("Failed to decode base64 payload from token: " + payload);
            return null;
        }
    }

    public Long getSubTenant()
    {
        return subTenant;
    }
    
    public boolean isSubTenantRestricted()
    {
        return subTenantRestricted;
    }
    

    @DontObfuscate
    public static class Payload
    {
        private String userName;
        private long exp;
        private long iat;
        private String auth;
        private String tenant;
        private Long subTenant;
        private Boolean subTenantRestricted;

        @JsonProperty("roles")
        private List<String> roles;

        public String getUserName()
        {
            return userName;
        }

        public void setUserName(String userName)
        {
            this.userName = userName;
        }

        public long getExp()
        {
            return exp;
        }

        public void setExp(long exp)
        {
            this.exp = exp;
        }

        public long getIat()
        {
            return iat;
        }

        public void setIat(long iat)
        {
            this.iat = iat;
        }

        public String getTenant()
        {
            return tenant;
        }

        public void setTenant(String tenant)
        {
            this.tenant = tenant;
        }

        public Long getSubTenant()
        {
            return subTenant;
        }

        public void setSubTenant(Long subTenant)
        {
            this.subTenant = subTenant;
        }
        
        /**
         * Returns the boxed value so callers can tell an absent flag (null) from false, as
         * setToken does.
         */
        public Boolean isSubTenantRestricted()
        {
            return subTenantRestricted;
        }
        
        public void setSubTenantRestricted(boolean subTenantRestricted)
        {
            this.subTenantRestricted = subTenantRestricted;
        }


        public List<String> getRoles()
        {
            return roles;
        }

        public void setRoles(List<String> roles)
        {
            this.roles = roles;
        }

        public String getAuth()
        {
            return auth;
        }

        public void setAuth(String auth)
        {
            this.auth = auth;
        }
    }
}
