// Stand-in for the MDID (OAID) device-id SDK (see MdidSdkHelper).
package com.bun.supplier;

public interface IdSupplier {
    String getOAID();
    String getVAID();
    String getAAID();
}
