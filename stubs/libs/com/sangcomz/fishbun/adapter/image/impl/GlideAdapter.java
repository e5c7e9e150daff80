// Stand-in for FishBun's GlideAdapter: the thumbnail loader handed to FishBun. The stand-in picker
// shows no thumbnails, so it has nothing to do.
package com.sangcomz.fishbun.adapter.image.impl;

public class GlideAdapter {

    public GlideAdapter() {}
}
