/*
 * Base for certificate holders that compare by byte content across the CertificateData interface.
 * Subclasses supply the bytes. The hash is taken once, at construction, from the bytes passed in.
 * equals checks that hash first, then unwraps the other side's bytes and compares them with this
 * holder's own.
 */
package app.cert;

import android.os.RemoteException;
import android.util.Log;

import common.CertificateData;
import common.CertificateDataStub;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

abstract class CertificateHolder extends CertificateDataStub {
	private final int hash;

	protected CertificateHolder(byte[] certBytes) {
		// Any input other than exactly 25 bytes makes checkArgument throw
		// IllegalArgumentException.
		com.google.android.gms.common.internal.Preconditions.checkArgument(certBytes.length == 25);
		// Taken from the constructor argument rather than from getCertificateBytes, so subclasses
		// must return the same bytes for equals and hashCode to agree.
		hash = Arrays.hashCode(certBytes);
	}

	abstract byte[] getCertificateBytes();

	@Override
	public final int getCertificateHash() {
		return hash;
	}

	@Override
	public final com.google.android.gms.dynamic.IObjectWrapper getWrappedBytes() {
		return com.google.android.gms.dynamic.ObjectWrapper.wrap(getCertificateBytes());
	}

	@Override
	public final boolean equals(Object object) {
		if (object == null || !(object instanceof CertificateData))
			return false;
		try {
			CertificateData other = (CertificateData)object;
			// A hash mismatch rejects the object before the possibly remote unwrap call.
			if (other.getCertificateHash() != hash)
				return false;

			com.google.android.gms.dynamic.IObjectWrapper wrapped = other.getWrappedBytes();
			if (wrapped == null)
				return false;

			byte[] bytes = (byte[]) com.google.android.gms.dynamic.ObjectWrapper.unwrap(wrapped);

			return Arrays.equals(getCertificateBytes(), bytes);
		} catch (RemoteException e) {
			Log.e("GoogleCertificates", "Failed to get Google certificates from remote", e);
		}
		return false;
	}

	@Override
	public final int hashCode() {
		return hash;
	}

	protected static byte[] toLatin1Bytes(String value) {
		try {
			// ISO-8859-1 maps each char below 256 to one byte. Every Java platform must support
			// this charset, so the catch is not expected to run.
			return value.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
	}
}
