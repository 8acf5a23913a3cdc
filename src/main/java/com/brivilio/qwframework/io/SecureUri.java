/*
 * Splits a URI into a base URI without credentials and a decoded user name and password, and can
 * rebuild a URI with the credentials put back. Parsing happens once, in the constructor. getUri
 * later re-encodes the user and password and inserts them before the stored authority.
 */
package com.brivilio.qwframework.io;

import com.brivilio.qwframework.util.StringUtility;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public final class SecureUri
{
    private String baseUri;
    private String user;
    private String password;
    
    public SecureUri(String baseUri) throws URISyntaxException
    {
        this.parseBaseUri(baseUri);
    }
    
    /**
     * The user and password passed here replace any that were parsed from the URI's user info.
     */
    public SecureUri(String baseUri, String user, String password) throws URISyntaxException
    {
        this(baseUri);
        this.user = user;
        this.password = password;
    }
    
    private void parseBaseUri(String baseUri) throws URISyntaxException
    {
        // A null or empty input leaves the user and password empty and baseUri unset.
        if(StringUtility.stringIsNullOrEmpty(baseUri)){
            this.password = this.user = "";
            return;
        }
        
        baseUri = baseUri.trim();
        URI uri = new URI(baseUri);
        String userInfo = uri.getRawUserInfo();
        if(userInfo == null || userInfo.length() <= 0){
            this.password = this.user = "";
        }else{
            // User info "name:p%40ss" gives user "name" and password "p@ss". With no colon, the
            // password is empty.
            String[] tokens = userInfo.split(":");
            this.user = URLDecoder.decode(tokens[0]);
            this.password = tokens.length > 1 ? URLDecoder.decode(tokens[1]) : "";
        }
        
        StringBuilder sb = new StringBuilder();
        // Scheme, authority, raw path and raw query are kept. A fragment is not part of baseUri.
        sb.append(uri.getScheme());
        sb.append("://");
        // The authority without the user info; path and query stay as encoded.
        sb.append(uri.getRawAuthority().substring(uri.getRawAuthority().lastIndexOf('@') + 1));
        if(uri.getRawPath() != null)
            sb.append(uri.getRawPath());
        if(uri.getRawQuery() != null){
            sb.append('?');
            sb.append(uri.getRawQuery());
        }
        this.baseUri = sb.toString();
    }
    
    public String getBaseUri()
    {
        return this.baseUri;
    }
    
    public String getUser()
    {
        return this.user;
    }
    
    public String getPassword()
    {
        return this.password;
    }
    
    public URI getUri() throws URISyntaxException
    {
        URI ret;
        // Without a user, the base URI is parsed as it is, so a password on its own adds nothing.
        if(StringUtility.stringIsNullOrEmpty(this.user)){
            ret = new URI(this.baseUri);
        }else{
            URI parsed = new URI(this.baseUri);
            StringBuilder sb = new StringBuilder();
            sb.append(parsed.getScheme());
            sb.append("://");
            // URLEncoder escapes reserved characters such as '@' and ':' so they can't end the
            // user info early. A space becomes '+', which URLDecoder turns back into a space.
            sb.append(String.format("%s:%s@", URLEncoder.encode(this.user), URLEncoder.encode(this.password)));
            sb.append(parsed.getRawAuthority());
            if(parsed.getRawPath() != null)
                sb.append(parsed.getRawPath());
            if(parsed.getRawQuery() != null){
                sb.append('?');
                sb.append(parsed.getRawQuery());
            }
            ret = new URI(sb.toString());
        }
        return ret;
    }
}
