// Stand-in for the ad service's request (com.google.ads.AdRequest): there is no ad service here.
package com.google.ads;

public class AdRequest {
}
