/*
 * Resolves a host name or literal address through InetAddress.getByName, passing
 * UnknownHostException to the caller; the private constructor blocks instantiation.
 */
package com.lanravo.mopub.network;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class InetAddressUtils {

	@NonNull
	public static java.net.InetAddress getInetAddressByName(@Nullable String host)
 		throws UnknownHostException {
		return  InetAddress.getByName(host);
	}

	private InetAddressUtils(){};
}
