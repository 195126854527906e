package com.qihoo.livecloud.recorder.hc;

/**
 * STAND-IN for the recorder's GL texture program (GPU), which cannot run here; it keeps its type.
 */
public class HCTexture2dProgram {
    public enum ProgramType {
        TEXTURE_2D, TEXTURE_EXT
    }

    final ProgramType type;

    public HCTexture2dProgram(ProgramType type) {
        this.type = type;
    }
}
