/*
 * Collects the frames a card returns for one command, keeping the latest status bytes in sw1 and
 * sw2 and appending each frame's payload to data. addFrame is called once for each received frame.
 * buildHeader gives the prefix for requesting the next frame, and process passes the gathered
 * response to DESFireEV1Impl.processResponse for either command set.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

import java.util.Arrays;

final class ApduResponse {
    byte sw1;
    byte sw2;
    byte[] data;
    int frameCount;
    boolean complete;
    private byte keyIndex;
    final IDESFireEV1.CommunicationType communicationType;
    private IDESFireEV1.CommandSet commandSet;

    public ApduResponse(
        IDESFireEV1.CommunicationType communicationType, IDESFireEV1.CommandSet commandSet) {
        this.sw1 = 0;
        this.sw2 = 0;
        this.data = null;
        this.frameCount = -1;
        this.complete = true;
        // Nothing shown changes keyIndex, so the two-byte ISO header from buildHeader starts with
        // 160 | 10 = 170, which is byte -86.
        this.keyIndex = 10;
        this.communicationType = communicationType;
        this.commandSet = commandSet;
    }

    public final byte[] buildHeader() {
        byte[] header;
        switch(this.commandSet) {
        case Native:
            header = new byte[]{-81};
            break;
        case ISO:
            // Only the status pair -111, -81 yields the five-byte header with instruction -81; any
            // other status yields the two-byte header.
            if (this.sw1 == -111 && this.sw2 == -81) {
                header = new byte[]{-112, -81, 0, 0, 0};
            } else {
                header = new byte[]{(byte)(160 | this.keyIndex), 1};
            }
            break;
        default:
            header = null;
        }

        return header;
    }

    public final void addFrame(byte[] frame) {
        if (frame == null) {
            throw new NullPointerException("DESFireResponse addFrame - frame == null");
        } else {
            switch(this.commandSet) {
            case Native:
                // In Native frames the first byte is the status: sw1 is fixed at -111, sw2 takes
                // frame[0] and the rest is payload. An empty frame throws on frame[0]. complete is
                // set true only when that status is -81.
                this.sw1 = -111;
                this.sw2 = frame[0];
                this.data = CustomModules.getUtility().append(new byte[][]{this.data, Arrays.copyOfRange(frame, 1, frame.length)});
                this.complete = frame[0] == -81;
                break;
            case ISO:
                // ISO frames end with sw1 and sw2, so a frame needs at least two bytes, and the
                // bytes before them go to data. With sw1 -111, complete is cleared unless sw2 is
                // -81, in which case it keeps its value; any other sw1 always clears it.
                if (frame[frame.length - 2] == -111) {
                    this.sw1 = frame[frame.length - 2];
                    this.sw2 = frame[frame.length - 1];
                    this.data = CustomModules.getUtility().append(new byte[][]{this.data, Arrays.copyOfRange(frame, 0, frame.length - 2)});
                    if(this.sw2!=-81) this.complete = false;
                } else {
                    this.sw1 = frame[frame.length - 2];
                    this.sw2 = frame[frame.length - 1];
                    this.data = CustomModules.getUtility().append(new byte[][]{this.data, Arrays.copyOfRange(frame, 0, frame.length - 2)});
                    this.complete = false;
                }
                break;
            default:
            }
        }
    }

    public final void process() {
        switch(this.commandSet) {
        case Native:
            DESFireEV1Impl.processResponse(this);
            break;
        case ISO:
            DESFireEV1Impl.processResponse(this);
            break;
        default:
        }
    }
}
