// Stand-in for Firebase Dynamic Links: builds long links, shortens them through a map shared by
// the process, and resolves a received link back to its deep link.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();
    /** Short link -> long link, for every short link made in this process. */
    final Map<String, Uri> shortLinks = new ConcurrentHashMap<>();

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder(this);
    }

    /** Succeeds with null when the intent carries no dynamic link. */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        // Only short links made in this process resolve; the real service resolves any of its
        // links.
        Uri longLink = data == null ? null : shortLinks.get(data.toString());
        Uri uri = longLink != null ? longLink : data;
        String link = uri == null || uri.isOpaque() ? null : uri.getQueryParameter("link");
        return Tasks.forResult(link == null ? null : new PendingDynamicLinkData(Uri.parse(link)));
    }
}
