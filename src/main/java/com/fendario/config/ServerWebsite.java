/*
 * Keeps one custom server website string and a list of such strings in local storage through
 * AccessSSOKeeper, each under its own fixed key. A list is deduplicated in first-seen order,
 * Java-serialized and Base64-encoded before it is written, and String2ServerList reverses that on
 * read. Errors while saving or loading the list are swallowed, so a failed encode writes nothing
 * and a failed decode yields an empty list.
 */
package com.fendario.config;

import android.content.Context;
import android.util.Base64;

import com.fendario.common.AccessSSOKeeper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ServerWebsite {

	private static String path="";
	public static final String CUSTOM_WEBSITE = "custom.website.server";
	public static final String CUSTOM_WEBSITE_list = "custom.website.server.list";

	public static String getServerWebsite(Context context) {
		String  serverWebSite =  AccessSSOKeeper.readLocalFileInfo(context,CUSTOM_WEBSITE);
		// A null or empty stored value becomes "", so callers of this method never receive null.
		if(serverWebSite != null && !"".equals(serverWebSite))
			return serverWebSite;

		return "";
	}
	public static void setCustomServerWebsiteList(Context context,List<String> serverWebSiteList) {
		try {
			// Duplicates are dropped before encoding, so [a, b, a] is stored as the serialized
			// form of [a, b].
			String serverWebSiteListStr = ServerList2String(getServerList(serverWebSiteList));
			AccessSSOKeeper.writeLocalFileInfo(context, CUSTOM_WEBSITE_list,serverWebSiteListStr);
		} catch (Exception ex) {
		}
	}

	public static List<String> getCustomServerWebsiteList(Context context) {
		String serverWebSiteListStr = AccessSSOKeeper.readLocalFileInfo(context, CUSTOM_WEBSITE_list);
		List<String> serverWebSiteList = new ArrayList<>();
		try {
			// If nothing is stored and the read gives null, String2ServerList throws on getBytes,
			// and the catch keeps the empty list made above.
			serverWebSiteList=String2ServerList( serverWebSiteListStr);
		}catch (Exception e){ }
		return serverWebSiteList;
	}

	// 去重并保持原有顺序
	public static List<String> getServerList(List<String> listString){
		// set.add returns false for a value already seen, so only its first occurrence reaches
		// newList and the order is kept.
		Set<String> set = new HashSet<String>();
		List<String> newList = new ArrayList<String>();
		for (String element : listString) {
			if (set.add(element))
				newList.add(element);
		}
		return   newList;
	}
	public static void setCustomServerWebsite(Context context, String serverWebSite) {

		AccessSSOKeeper.writeLocalFileInfo(context,CUSTOM_WEBSITE,serverWebSite);
	}

	public static String getCustomServerWebsite(Context context) {
		// Unlike getServerWebsite, the raw stored value is returned, which may be null.
		return AccessSSOKeeper.readLocalFileInfo(context,CUSTOM_WEBSITE);
	}

	public static List<String> String2ServerList(String serverListString)
			throws IOException, ClassNotFoundException {
		byte[] serverListBytes = Base64.decode(serverListString.getBytes(),
				Base64.DEFAULT);
		ByteArrayInputStream bais = new ByteArrayInputStream(serverListBytes);
		ObjectInputStream ois = new ObjectInputStream(bais);
		// The cast is unchecked, so the element types are not verified when the object is read.
		@SuppressWarnings("unchecked")
		List<String> serverList = (List<String>) ois.readObject();
		ois.close();
		return serverList;
	}

	/**
	 * Java-serializes the list and Base64-encodes it; String2ServerList reverses this, so both must
	 * change together.
	 */
	public static String ServerList2String(List<String> serverList)
			throws IOException {
		// 实例化一个ByteArrayOutputStream对象，用来装载序列化后的字节。
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// 然后将其装载到ObjectOutputStream
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		// writeObject 方法负责写入特定类的对象的状态，以便相应的 readObject 方法可以还原它
		oos.writeObject(serverList);
		// 最后，用Base64.encode将字节转换成Base64编码保存在String中
		String serverListString = new String(Base64.encode(
				baos.toByteArray(), Base64.DEFAULT));
		// 关闭object output stream
		oos.close();
		return serverListString;
	}
}
