package br.com.nortenex.caemarcm.entities;

import java.io.Serializable;

/**
 * A carousel image. image is Base64 and description HTML. Serializable because FeedsGetterLoader
 * keeps the feeds in a local file; a cache written by another version fails to load and is
 * deleted.
 */
public class ImageFeed implements Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private int priority;
    private String description;
    private String image;

    public int getId() {
        return id;
    }

    public int getPriority() {
        return priority;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }
}
