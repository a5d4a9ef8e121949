/*
 * Reads and writes keynote page images in the shared ImageLocalCache. Each page is keyed by a
 * string built from the course set, the keynote and the page number.
 */
package com.vallenix.truman.logic;

import android.graphics.Bitmap;

import com.vallenix.android.common.dataSource.localcache.FbImageLocalCache;
import com.vallenix.truman.constant.CourseUrl;
import com.vallenix.truman.datasource.ImageLocalCache;

import java.io.IOException;

public class KeynoteLogic extends BaseLogic{

	private static KeynoteLogic me;
	
	private KeynoteLogic(){
	}
	
	public static KeynoteLogic getInstance() {
		if(me == null){
			synchronized (KeynoteLogic.class) {
				if(me == null){
					me = new KeynoteLogic();
				}
			}
		}
		return me;
	}
	
	public Bitmap getKeynote(int courseSetId, int keynoteId, int page){
		ImageLocalCache keynoteCache = ImageLocalCache.getInstance();
		return keynoteCache.getImage(keynotePageUrl(courseSetId, keynoteId, page), (int)FbImageLocalCache.MAX_SIZE);
	}
	
	public void saveKeynote(int courseSetId, int keynoteId, int page, Bitmap bitmap){
		String url = keynotePageUrl(courseSetId, keynoteId, page);
		ImageLocalCache keynoteCache = ImageLocalCache.getInstance();
		try {
			keynoteCache.saveImage(url, bitmap);
		} catch (IOException e) {
			// A failed save is only printed, so callers get no sign that the page was not cached.
			e.printStackTrace();
		}
	}
	
	private String keynotePageUrl(int courseSetId, int keynoteId, int page){
		// For example, page 3 of a keynote gives the keynote's URL followed by "/3", so each page
		// has its own cache entry.
		return CourseUrl.keynoteUrl(courseSetId, keynoteId) + "/" + page;
	}
}
