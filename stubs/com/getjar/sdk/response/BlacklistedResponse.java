// Stand-in for the GetJar SDK: one of the answers a GetJar page sends to its ResultReceiver.
package com.getjar.sdk.response;

import java.io.Serializable;

public class BlacklistedResponse implements Serializable {
}
