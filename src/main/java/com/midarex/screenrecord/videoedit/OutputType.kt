package com.midarex.screenrecord.videoedit

// String values identifying the type of output file
class OutputType {
    companion object {
        var videoType = "video"
        var multipleVideoType = "multiple_video"
        var audioType = "audio"
        var gifType = "gif"
            /**
             * Only gifType has a private setter; the other values stay reassignable.
             */
            private set
        var imagesType = "images"
    }
}
