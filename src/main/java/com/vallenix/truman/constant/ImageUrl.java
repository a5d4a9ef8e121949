/*
 * Turns an avatar value into a full image URL. Blank values and absolute http or https values pass
 * through unchanged; anything else is treated as a name under the CDN's normal-size images folder.
 */
package com.vallenix.truman.constant;

import com.vallenix.android.common.util.StringUtils;

public class ImageUrl {

    /**
     * @return the url of the normal-size image: an absolute http(s) url as it is, otherwise the
     *         image name under the CDN's images path, e.g. http://cdn/android/images/normal/a.png
     */
    public static String getNormalImageUrl(String avatar) {
        // Blank input is returned as it came, not turned into a URL that ends at the folder name.
        if (StringUtils.isBlank(avatar)) {
            return avatar;
        }
        if (avatar.startsWith("http://") || avatar.startsWith("https://")) {
            return avatar;
        }
        // One leading slash is dropped, so "/a.png" and "a.png" give the same URL; a second
        // leading slash would remain.
        String name = avatar.startsWith("/") ? avatar.substring(1) : avatar;
        return TrumanUrl.getCdnPrefix() + "/images/normal/" + name;
    }
}
