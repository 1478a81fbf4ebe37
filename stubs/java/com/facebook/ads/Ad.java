// Plain stand-in for the Facebook Audience Network SDK Ad that loads no ad.
package com.facebook.ads;

public interface Ad {
    void destroy();
}
