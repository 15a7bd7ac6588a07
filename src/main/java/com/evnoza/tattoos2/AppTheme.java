/*
 * Holds four app-wide typefaces loaded from assets and applies them across a view tree. init loads
 * each field only while it is still null, so repeat calls keep the first fonts. apply recurses
 * through ViewGroups, and for each TextView picks the special font when its String tag is
 * "dirt2soulstalker", otherwise bold or italic to match its current typeface, otherwise the
 * regular one. apply must follow init, or it sets null typefaces.
 */
package com.evnoza.tattoos2;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AppTheme {
	
	public static Typeface typeface;
	public static Typeface typefaceBold;
	public static Typeface typefaceItalic;
	public static Typeface typefaceDirtSoulStalker;
	
	private AppTheme() {}
	
	public static void init(Context context, AppThemeConfiguration configuration) {
		if(typeface == null) typeface = Typeface.createFromAsset(context.getAssets(), configuration.typefacePath);
		if(typefaceBold == null) typefaceBold = Typeface.createFromAsset(context.getAssets(), configuration.typefaceBoldPath);
		if(typefaceDirtSoulStalker == null) typefaceDirtSoulStalker = Typeface.createFromAsset(context.getAssets(), configuration.typefaceDirtSoulStalkerPath);
		if(typefaceItalic == null) typefaceItalic = Typeface.createFromAsset(context.getAssets(), configuration.typefaceItalicPath);
	}
	
	public static void apply(View view) {
		if(view instanceof TextView) {
			TextView textView = ((TextView) view);
			Typeface oldTypeface = textView.getTypeface();
			String oldTypefaceTag = "";
			if (textView.getTag() instanceof String) {
				oldTypefaceTag = (String) textView.getTag();
			}
			
			// The tag check comes first, so a tagged bold view still gets the special font; for a
			// bold italic typeface, bold wins.
			if (oldTypefaceTag != null && oldTypefaceTag.equals("dirt2soulstalker")) {
				textView.setTypeface(typefaceDirtSoulStalker);
			} else if(oldTypeface != null && oldTypeface.isBold())
				textView.setTypeface(typefaceBold);
			else if(oldTypeface != null && oldTypeface.isItalic())
				textView.setTypeface(typefaceItalic);
			else
				textView.setTypeface(typeface);
		}
		if(view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup)view;
			int childCount = group.getChildCount();
			for(int i = 0; i < childCount; ++i) {
				apply(group.getChildAt(i));
			}
		}
	}
	
	public static class AppThemeConfiguration {
		public String typefacePath;
		public String typefaceBoldPath;
		public String typefaceItalicPath;
		public String typefaceDirtSoulStalkerPath;
	}
}
