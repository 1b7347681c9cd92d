/*
 * Holds an icon view and a title view so a list row can reuse them.
 */
package com.evletix.adapter;

import android.widget.ImageView;
import android.widget.TextView;

class ItemHolder {
	 ImageView icon;
	 TextView title;
	}
