/*
 * Describes selectable icons. Each entry bundles three drawable resource ids (normal, pressed and
 * displayed), an icon kind and a pointer index. Both static factories build a fresh list on each
 * call. GetWindowsIconInfoList returns eight entries; GetMacIconInfoList returns only the Pointer2
 * entry.
 */
package com.calretra.iclickr2.data;

import com.calretra.iclickr2.R;

import java.util.ArrayList;
import java.util.List;

public class IconInfo
{
	public int IconImage;
	public int IconImagePressed;
	public int IconImageDisplayed;
	public Type IconType;
	/**
	 * Not unique across kinds. Pointer2 and Pointer1 use 0 and 1, Check through Star use 0 to 3,
	 * and Word and Cancel use -1.
	 */
	public int PointerIdx;
	
	public IconInfo(int image, int imagePressed, int imageDisplayed, Type type, int pointerIdx)
	{
		IconImage = image;
		IconImagePressed = imagePressed;
		IconImageDisplayed = imageDisplayed;
		IconType = type;
		
		PointerIdx = pointerIdx;
	}
	
	public static List<IconInfo> GetWindowsIconInfoList()
	{
		List<IconInfo> iconInfoList = new ArrayList<IconInfo>();
		iconInfoList.add(new IconInfo(R.drawable.pointer2, R.drawable.pointer2_p, R.drawable.pointer2_d, Type.Pointer2, 0));
		iconInfoList.add(new IconInfo(R.drawable.pointer1, R.drawable.pointer1_p, R.drawable.pointer1_d, Type.Pointer1, 1));
		iconInfoList.add(new IconInfo(R.drawable.check_50, R.drawable.check_50_p, R.drawable.check_40, Type.Check, 0));
		iconInfoList.add(new IconInfo(R.drawable.arrow_50, R.drawable.arrow_50_p, R.drawable.arrow_40, Type.Arrow, 1));
		iconInfoList.add(new IconInfo(R.drawable.question_50, R.drawable.question_50_p, R.drawable.question_40, Type.Question, 2));
		iconInfoList.add(new IconInfo(R.drawable.star_50, R.drawable.star_50_p, R.drawable.star_40, Type.Star, 3));
		// Word and Cancel pass -1 as both the displayed image and the index. -1 is not a valid
		// resource id, so callers must check for it before using either value.
		iconInfoList.add(new IconInfo(R.drawable.words_50, R.drawable.words_50_p, -1, Type.Word, -1));
		iconInfoList.add(new IconInfo(R.drawable.cancel_50, R.drawable.cancel_50_p, -1, Type.Cancel, -1));
		
		return iconInfoList;
	}
	
	public static List<IconInfo> GetMacIconInfoList()
	{
		List<IconInfo> iconInfoList = new ArrayList<IconInfo>();
		iconInfoList.add(new IconInfo(R.drawable.pointer2, R.drawable.pointer2_p, R.drawable.pointer2_d, Type.Pointer2, 0));
		
		return iconInfoList;
	}
	
	/**
	 * Declaration order differs from the list order, so ordinal() is not a position in either
	 * list.
	 */
	public enum Type {
		Check,
		Arrow,
		Question,
		Star,
		Word,
		Cancel,
		Pointer1,
		Pointer2
	}
}
