// Stand-in for xUtils 2's HttpUtils, which no registry serves: only the download that AppUpdatePlugin calls.
package com.lidroid.xutils;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

    /** Fetches url into the file target on the calling thread, reporting progress, then success or failure. */
    public void download(String url, String target, RequestCallBack<File> callback) {
        // Unlike xUtils, whose download returns an HttpHandler at once and runs the request on its
        // own thread pool, this one returns only after the callback has had its success or
        // failure.
        File file = new File(target);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            int status = connection.getResponseCode();
            if (status >= 300) {
                throw new IOException(status + " " + connection.getResponseMessage());
            }
            long total = connection.getContentLengthLong();
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long current = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    current += n;
                    callback.onLoading(total, current, false);
                }
            }
        } catch (IOException e) {
            callback.onFailure(new HttpException(e), e.getMessage());
            return;
        }
        callback.onSuccess(new ResponseInfo<File>(file));
    }
}
