package com.pridebex.memefollower.util;

import facebook4j.Post;

/**
 * A post together with the page (site) it was read from.
 */
public class ExtendedPost {

    private final Post post;
    private final String page;

    public ExtendedPost(Post post, String page) {
        this.post = post;
        this.page = page;
    }

    public Post getPost() {
        return post;
    }

    public String getPage() {
        return page;
    }
}
