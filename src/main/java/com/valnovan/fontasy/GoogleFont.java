/*
 * Holds one family as parsed from the font list and turns it into names and sample text for the
 * screens. Setters fill it after parsing. The Parcel constructor and writeToParcel must keep the
 * same field order, since a Parcel is read back by position. getFile, getDisplayName and
 * getPreferredFileName all take a variant key such as "regular" or "700italic", which also keys
 * the files map.
 */
package com.valnovan.fontasy;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One font family from the font list: its variants, the file URL of each variant and its subsets.
 * Parcelable, so it travels in intents between the screens.
 */
public class GoogleFont implements Parcelable {

    /**
     * Parallel to SUBSET_TEXTS: the subset at index i has its sample at the same index, so both
     * arrays must keep the same length and order.
     */
    private static final String[] KNOWN_SUBSETS = new String[] {
            "arabic", "bengali", "chinese-simplified", "japanese", "korean", "thai"
    };
    private static final String[] SUBSET_TEXTS = new String[] {
            "مرحبا بالعالم", "বাংলা লিপি", "你好世界", "こんにちは世界", "안녕하세요 세계", "สวัสดีชาวโลก"
    };

    private String family;
    private boolean isJapanese;
    private String version;
    private String lastModified;
    /**
     * Maps each variant key to its file URL; setFiles replaces this map with the caller's map
     * rather than copying it.
     */
    private HashMap<String, String> files = new HashMap<>();
    private ArrayList<String> variants = new ArrayList<>();
    private ArrayList<String> subsets = new ArrayList<>();

    public GoogleFont() {
    }

    protected GoogleFont(Parcel in) {
        family = in.readString();
        isJapanese = in.readInt() != 0;
        version = in.readString();
        lastModified = in.readString();
        // The map travels as two lists, keys then values. Both come from the same HashMap, whose
        // keySet and values iterate in matching order, so index i of each list belongs to the same
        // entry.
        ArrayList<String> keys = in.createStringArrayList();
        ArrayList<String> urls = in.createStringArrayList();
        for (int i = 0; i < keys.size(); i++) {
            files.put(keys.get(i), urls.get(i));
        }
        variants = in.createStringArrayList();
        subsets = in.createStringArrayList();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(family);
        dest.writeInt(isJapanese ? 1 : 0);
        dest.writeString(version);
        dest.writeString(lastModified);
        dest.writeStringList(new ArrayList<>(files.keySet()));
        dest.writeStringList(new ArrayList<>(files.values()));
        dest.writeStringList(variants);
        dest.writeStringList(subsets);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GoogleFont> CREATOR = new Creator<GoogleFont>() {
        @Override
        public GoogleFont createFromParcel(Parcel in) {
            return new GoogleFont(in);
        }

        @Override
        public GoogleFont[] newArray(int size) {
            return new GoogleFont[size];
        }
    };

    /**
     * isJapanese puts the japanese sample first in getSubsetText when the font has that subset.
     */
    public void setFamily(String family, boolean isJapanese) {
        this.family = family;
        this.isJapanese = isJapanese;
    }

    public String getFamily() {
        return family;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public void setFiles(HashMap<String, String> files) {
        this.files = files;
    }

    /**
     * The URL of the variant's font file.
     */
    public String getFile(String variant) {
        return files.get(variant);
    }

    public void setVariants(ArrayList<String> variants) {
        this.variants = variants;
    }

    public ArrayList<String> getVariants() {
        return variants;
    }

    public String getVariant(int index) {
        return variants.get(index);
    }

    public void setSubsets(ArrayList<String> subsets) {
        this.subsets = subsets;
    }

    public ArrayList<String> getSubsets() {
        return subsets;
    }

    /**
     * The family with the variant in words, for example "700italic" gives "Roboto Bold Italic".
     */
    public String getDisplayName(String variant) {
        boolean italic = variant.endsWith("italic");
        // Stripping a trailing "italic" leaves the weight, so "700italic" gives "700" and a bare
        // "italic" gives an empty weight.
        String weight = italic ? variant.substring(0, variant.length() - "italic".length()) : variant;
        String weightName;
        switch (weight) {
            case "100": weightName = "Thin"; break;
            case "200": weightName = "ExtraLight"; break;
            case "300": weightName = "Light"; break;
            case "":
            case "400":
            // A weight word is added only in the regular non-italic case. "regular" gives "Roboto
            // Regular", while "italic" or "400italic" drop the weight and give "Roboto Italic".
            case "regular": weightName = italic ? null : "Regular"; break;
            case "500": weightName = "Medium"; break;
            case "600": weightName = "SemiBold"; break;
            case "700": weightName = "Bold"; break;
            case "800": weightName = "ExtraBold"; break;
            case "900": weightName = "Black"; break;
            // An unknown weight, for example "950", is shown as it stands.
            default: weightName = weight; break;
        }
        StringBuilder sb = new StringBuilder(family);
        if (weightName != null) {
            sb.append(' ').append(weightName);
        }
        if (italic) {
            sb.append(" Italic");
        }
        return sb.toString();
    }

    /**
     * The cache file name of the variant's file, for example "RobotoMono-700italic.ttf": the family
     * without characters unsafe in file names, the variant and the extension of the file URL.
     */
    public String getPreferredFileName(String variant) {
        // Removes every character outside A–Z, a–z, 0–9 and underscore, so "Roboto Mono" becomes
        // "RobotoMono". The variant keeps a family's several files apart.
        String name = family.replaceAll("[^A-Za-z0-9_]", "") + "-" + variant;
        String url = getFile(variant);
        if (url != null) {
            // Query and fragment are cut first so the extension comes from the path:
            // ".../RobotoMono-BoldItalic.ttf?v=2" gives ".ttf". A variant with no URL, or a last
            // segment with no dot, leaves the name without an extension.
            String path = url.replaceAll("[?#].*$", "");
            String last = path.substring(path.lastIndexOf('/') + 1);
            int dot = last.lastIndexOf('.');
            if (dot >= 0) {
                name += last.substring(dot);
            }
        }
        return name;
    }

    /**
     * A short sample in the script of the first known subset, or null when the font has none.
     */
    public String getSubsetText() {
        // With isJapanese set, a font that has the japanese subset gets that sample even when
        // another known subset comes earlier. Index 3 is "japanese" in KNOWN_SUBSETS.
        if (isJapanese && subsets.contains("japanese")) {
            return SUBSET_TEXTS[3];
        }
        // Otherwise the font's own subset order decides. For ["latin","arabic"], latin matches
        // nothing and arabic wins; a font with only unknown subsets gets null.
        for (String subset : subsets) {
            for (int i = 0; i < KNOWN_SUBSETS.length; i++) {
                if (KNOWN_SUBSETS[i].equals(subset)) {
                    return SUBSET_TEXTS[i];
                }
            }
        }
        return null;
    }
}
