// Stand-in for the outside image loader e_2 that the adapters call: it hands each request on to
// Picasso, which puts the placeholder in the view and then the image read from the URL.
package com.a.a;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class e_2 {
    private final Picasso picasso;

    private e_2(Picasso picasso) {
        this.picasso = picasso;
    }

    public static e_2 a(Context context) {
        return new e_2(Picasso.with(context));
    }

    public Request a(String url) {
        return new Request(picasso.load(url));
    }

    /** One image request; a() and c() are options the callers don't explain, handed on unchanged. */
    public static class Request {
        private final RequestCreator creator;

        Request(RequestCreator creator) {
            this.creator = creator;
        }

        public Request a() {
            return this;
        }

        public Request a(int placeholderResId) {
            creator.placeholder(placeholderResId);
            return this;
        }

        public Request c() {
            return this;
        }

        public void a(ImageView imageView) {
            creator.into(imageView);
        }
    }
}
