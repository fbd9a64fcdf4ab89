// Stand-in for the MDID (OAID) device-id SDK (see MdidSdkHelper).
package com.bun.supplier;

public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
