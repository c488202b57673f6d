// Stand-in for the ad SDK's frame of campaigns (an ad service, not rebuilt): the bridge only names
// the type in a listener it leaves empty.
package com.mobvista.msdk.out;

public class Frame {
}
