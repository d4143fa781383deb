package com.obtania.forummaoyt.bean;

import java.io.Serializable;

/**
 * A picture of the home page slide show (data.picLoop.items[]).
 */
public class PictureLoop implements Serializable {
    private String tid;
    private String pic;

    public String getTid() {
        return tid;
    }

    public String getPic() {
        return pic;
    }
}
