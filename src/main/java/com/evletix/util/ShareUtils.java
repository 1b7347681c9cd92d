/*
 * Builds a text share chooser that lists one target per app package. Bluetooth targets get the
 * content as their text and every other target gets the title. It returns true only once the
 * chooser has started.
 */
package com.evletix.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.widget.Toast;

import com.evletix.model.ShareData;

import java.util.ArrayList;
import java.util.List;

public class ShareUtils {

	/**
	 * 分享文字,用ShareData封装分享的消息；返回分享面板是否已打开
	 */
	public static boolean shareText(Context context, ShareData shareData) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		PackageManager pm = context.getPackageManager();
		// Each activity that can handle a text/plain send becomes a candidate; with none, the
		// method returns false.
		List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);
		if (!resInfo.isEmpty()) {
			List<Intent> targetedShareIntents = new ArrayList<Intent>();
			for (ResolveInfo info : resInfo) {
				Intent targeted = new Intent(Intent.ACTION_SEND);
				targeted.setType("text/plain");
				ActivityInfo activityInfo = info.activityInfo;
				targeted.putExtra(Intent.EXTRA_TITLE, shareData.tag);
				targeted.putExtra(Intent.EXTRA_SUBJECT, shareData.tag);
				// A package or activity name containing "bluetooth" gets shareData.content as its
				// text; all others get shareData.title.
				if (activityInfo.packageName.contains("bluetooth")
						|| activityInfo.name.contains("bluetooth")) {
					targeted.putExtra(Intent.EXTRA_TEXT, shareData.content);
				}else
				{
					targeted.putExtra(Intent.EXTRA_TEXT, shareData.title);
				}

				targeted.setPackage(activityInfo.packageName);

				// 同一个包只保留第一个
				boolean exist = true;
				for (Intent intent2 : targetedShareIntents) {
					if (intent2.getPackage().equals(targeted.getPackage())) {
						exist = false;
						break;
					}
				}

				if (exist) {
					targetedShareIntents.add(targeted);
				}
			}

			// The first intent becomes the chooser's base and the remaining ones go in
			// EXTRA_INITIAL_INTENTS; with the example above, A is the base and B is the extra.
			Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "选择分享程序");

			if (chooserIntent != null) {
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents
						.toArray(new Parcelable[] {}));
				// Needed because the context may not be an Activity.
				chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					context.startActivity(chooserIntent);
					// The share is reported through AppUtils.uploadTaskAsync only after
					// startActivity returns without throwing.
					AppUtils.uploadTaskAsync(context, "6", "1", "", "");
					return true;
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(context, "没找到该应用", Toast.LENGTH_SHORT).show();
				}
			}
		}
		return false;
	}

}
