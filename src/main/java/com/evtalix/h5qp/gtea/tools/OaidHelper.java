/*
 * Asks the device-identifier SDK (MdidSdkHelper) for the OAID, VAID and AAID, then passes them on
 * to an AppIdsUpdater. Init and getDeviceIds both call InitSdk with this object as the listener.
 * The SDK then calls OnSupport, which reads the three ids from the supplier and forwards them,
 * with the support flag, to the listener given in the constructor.
 */
package com.evtalix.h5qp.gtea.tools;

import android.content.Context;
import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.supplier.IIdentifierListener;
import com.bun.supplier.IdSupplier;

public class OaidHelper implements IIdentifierListener{
	
	private AppIdsUpdater _listener = null;
	
	public OaidHelper(AppIdsUpdater listener) {
		_listener = listener;
	}
	
	public void Init(Context cxt) {
		MdidSdkHelper.InitSdk(cxt, true, this);
	}
	
	public void getDeviceIds(Context cxt) {
        // The InitSdk result code is only logged. The ids themselves arrive later through
        // OnSupport.
        int code = CallFromReflect(cxt);
        Log.d(this.getClass().getSimpleName(), "return value: " + code);
    }
	
    private int CallFromReflect(Context cxt) {
        return MdidSdkHelper.InitSdk(cxt, true, this);
    }

    //获取oaid的回调方法
    @Override
    public void OnSupport(boolean _support, IdSupplier _id) {
        // With no supplier the listener is never called, so a caller waiting for ids gets nothing.
        if (_id == null) {
            return;
        }
        String oaid = _id.getOAID();
        String vaid = _id.getVAID();
        String aaid = _id.getAAID();
        // The ids are read even when no listener is set; they are then simply dropped.
        if(_listener != null) {
        	_listener.OnIdsAvalid(oaid, vaid, aaid, _support);
        }
    }

    private int DirectCall(Context cxt) {
        return 0;
    }

    public interface AppIdsUpdater {
        void OnIdsAvalid(String oaid, String vaid, String aaid, boolean isSupport);
    }

   
}
