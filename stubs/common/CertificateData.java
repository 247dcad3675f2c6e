// Stand-in for Play services' internal certificate data interface (outside code, not served
// under this name): only the members that app.cert.CertificateHolder overrides and calls.
package common;

import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface CertificateData {
    IObjectWrapper getWrappedBytes() throws RemoteException;

    int getCertificateHash() throws RemoteException;
}
