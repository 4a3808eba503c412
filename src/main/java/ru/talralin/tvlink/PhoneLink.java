/*
 * Creates and parses pairing links that carry a 48-character lowercase hex token in the URL
 * fragment. create always builds the https page form. token accepts either that page form,
 * including a second page path, or a custom-scheme form with host "pair". Any other shape is
 * rejected.
 */
package ru.talralin.tvlink;

import java.net.URI;

public final class PhoneLink {
    public static String create(String token) {
        if(token==null||!token.matches("[a-f0-9]{48}"))throw new IllegalArgumentException("Invalid token");
        return "https://pairing.example/mobile-pair.html#token="+token;
    }

    public static String token(String value) {
        // The 512-character cap is checked before parsing; surrounding whitespace is trimmed only
        // afterwards.
        if(value==null||value.length()>512)throw new IllegalArgumentException("Invalid QR");
        try {
            URI uri=new URI(value.trim());
            boolean web="https".equals(uri.getScheme())&&"pairing.example".equalsIgnoreCase(uri.getHost())
                    &&("/mobile-pair.html".equals(uri.getRawPath())
                    ||"/mobile-pair.en.html".equals(uri.getRawPath()))
                    &&uri.getRawQuery()==null&&(uri.getPort()==-1||uri.getPort()==443);
            boolean application="tvlinks-remote".equals(uri.getScheme())
                    &&"pair".equals(uri.getHost())
                    &&(uri.getRawPath()==null||uri.getRawPath().isEmpty())
                    &&uri.getRawQuery()==null&&uri.getPort()==-1;
            // Also rejects user info, a missing fragment, and any fragment other than exactly
            // "token=" followed by 48 lowercase hex digits.
            if((!web&&!application)||uri.getRawUserInfo()!=null||uri.getRawFragment()==null
                    ||!uri.getRawFragment().matches("token=[a-f0-9]{48}"))
                throw new IllegalArgumentException("Invalid QR");
            // Offset 6 skips the "token=" prefix.
            return uri.getRawFragment().substring(6);
        } catch(Exception e) {
            throw new IllegalArgumentException("Invalid TVLinks QR");
        }
    }
}
