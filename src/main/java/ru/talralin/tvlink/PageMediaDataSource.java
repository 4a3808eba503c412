/*
 * Media3 data source that fetches bytes through MediaHttp.open, sending fixed headers and a cookie
 * host. open turns the DataSpec position and length into an HTTP Range header and rejects a seek
 * that the server does not honor. read then caps reads at the remaining byte count. close releases
 * the response and reports transfer end at most once per successful open.
 */
package ru.talralin.tvlink;

import android.net.Uri;

import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PageMediaDataSource extends BaseDataSource {
    private final Map<String, String> headers;
    private final String cookieHost;
    private MediaHttp.Response response;
    private long remaining;
    private boolean started;

    /**
     * super(true) marks the source as network-backed; the header map is copied so the caller can
     * change its own.
     */
    public PageMediaDataSource(Map<String, String> headers, String cookieHost) { super(true); this.headers=new HashMap<>(headers); this.cookieHost=cookieHost; }
    @Override public long open(DataSpec spec) throws IOException {
        transferInitializing(spec);
        // Examples: position 100 with length 50 gives "bytes=100-149"; position 100 with no length
        // gives "bytes=100-"; position 0 with no length sends no Range.
        String range=spec.position>0||spec.length!=-1?"bytes="+spec.position+"-"+(spec.length==-1?"":Long.toString(spec.position+spec.length-1)):null;
        response=MediaHttp.open(spec.uri.toString(), cookieHost, headers, range);
        // A nonzero offset needs 206 Partial Content, since a 200 reply would start at byte 0. At
        // position 0 any code is accepted.
        if(spec.position>0&&response.code!=206) { close(); throw new IOException(I18n.t("\u0418\u0441\u0442\u043e\u0447\u043d\u0438\u043a \u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442 \u043f\u0435\u0440\u0435\u043c\u043e\u0442\u043a\u0443 \u043f\u043e \u0434\u0438\u0430\u043f\u0430\u0437\u043e\u043d\u0430\u043c.")); }
        // A negative remaining, taken from response.length when no length was requested, makes
        // read unbounded.
        remaining=spec.length!=-1?spec.length:response.length; started=true; transferStarted(spec); return remaining;
    }
    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
        if(length==0)return 0; if(response==null||remaining==0)return -1;
        // The int cast is safe because the minimum never exceeds length.
        int limit=remaining>=0?(int)Math.min(length, remaining):length;
        int count=response.input.read(buffer, offset, limit); if(count<0)return -1;
        if(remaining>=0)remaining-=count; bytesTransferred(count); return count;
    }
    @Override public Uri getUri() { return response==null?null:Uri.parse(response.url); }
    @Override public Map<String, List<String>> getResponseHeaders() { return response==null?Collections.emptyMap():response.connection.getHeaderFields(); }
    /**
     * The started flag pairs transferEnded with transferStarted. The close inside a failed open
     * therefore does not report an end.
     */
    @Override public void close() { if(response!=null){ response.close(); response=null; } if(started){ started=false; transferEnded(); } }
}
