/*
 * The chained setters each store one parameter and return the builder, and build() joins the
 * stored parameters into one URL string. Any setter may be skipped or called again; the last value
 * wins. Parameters always come out in the fixed order of build(), whatever order the setters ran
 * in.
 */
package qualatix.com.quiz360.model;

import android.net.Uri;

/**
 * Builds the long form of a dynamic link: https://domain/?link=...&apn=...&amv=...&ibi=...
 * &imv=...&isi=...&st=...&sd=...&si=... Each value is URL-encoded; values never set are left out.
 */
public class LinkBuilder {

    private String domain;
    private String link;
    private String apn;
    private String amv;
    private String ibi;
    private String imv;
    private String isi;
    private String st;
    private String sd;
    private String si;

    public LinkBuilder setDomain(String domain) {
        this.domain = domain;
        return this;
    }

    public LinkBuilder setLink(String link) {
        this.link = link;
        return this;
    }

    public LinkBuilder setApn(String apn) {
        this.apn = apn;
        return this;
    }

    public LinkBuilder setAmv(String amv) {
        this.amv = amv;
        return this;
    }

    public LinkBuilder setIbi(String ibi) {
        this.ibi = ibi;
        return this;
    }

    public LinkBuilder setImv(String imv) {
        this.imv = imv;
        return this;
    }

    public LinkBuilder setIsi(String isi) {
        this.isi = isi;
        return this;
    }

    public LinkBuilder setSt(String st) {
        this.st = st;
        return this;
    }

    public LinkBuilder setSd(String sd) {
        this.sd = sd;
        return this;
    }

    public LinkBuilder setSi(String si) {
        this.si = si;
        return this;
    }

    public String build() {
        // The domain goes in unencoded and is followed by "/?", so the first present parameter can
        // follow directly.
        StringBuilder sb = new StringBuilder("https://").append(domain).append("/?");
        append(sb, "link", link);
        append(sb, "apn", apn);
        append(sb, "amv", amv);
        append(sb, "ibi", ibi);
        append(sb, "imv", imv);
        append(sb, "isi", isi);
        append(sb, "st", st);
        append(sb, "sd", sd);
        append(sb, "si", si);
        return sb.substring(0, sb.length() - 1);
    }

    private static void append(StringBuilder sb, String key, String value) {
        // A null value leaves its key out entirely, while an empty string is still written as
        // "key=".
        if (value != null) {
            // Uri.encode escapes characters such as '&', '=', ':' and '/', so a full URL passed as
            // link stays a single parameter value.
            sb.append(key).append('=').append(Uri.encode(value)).append('&');
        }
    }
}
