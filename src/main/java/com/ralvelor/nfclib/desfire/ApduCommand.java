/*
 * Builds one DESFire command in either the Native or the ISO command set from an instruction byte,
 * optional header bytes and data, then hands it out in pieces of at most 60 bytes. The
 * constructors only fill header, data, le and the flags. On its first call nextChunk joins header,
 * data and tail into one frame. Each call after that moves an offset through the frame and returns
 * the next piece until hasMoreFrames turns false, so tail must be set before the first nextChunk
 * call. getCommandByte reads the instruction back from the header layout of the chosen command
 * set.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ICryptoGram;

import java.util.Arrays;

final class ApduCommand {
    byte[] header;
    byte[] data;
    byte[] tail;
    /**
     * Whole assembled command, built once by nextChunk; frameLength stays -1 until then, and that
     * is how nextChunk knows it still has to build the frame.
     */
    private byte[] frame;
    private int frameLength;
    ICryptoGram.PaddingMethod paddingMethod;
    /**
     * Index in frame of the first byte that nextChunk has not yet returned.
     */
    private int offset;
    private byte ins;
    private byte le;
    /**
     * Starts true and is cleared by nextChunk once the last piece has been returned; later Native
     * calls then return null.
     */
    boolean hasMoreFrames;
    public boolean enabled;
    /**
     * When true, nextChunk appends le as the last byte of an ISO frame, after Lc has been
     * computed, so Lc does not count it.
     */
    private boolean hasLe;
    final IDESFireEV1.CommunicationType communicationType;
    final IDESFireEV1.CommandSet commandSet;

    public ApduCommand(byte ins, byte p1, byte p2, byte le, IDESFireEV1.CommunicationType communicationType) {
        this.header = null;
        this.data = null;
        this.tail = null;
        this.frame = null;
        this.frameLength = -1;
        this.paddingMethod = ICryptoGram.PaddingMethod.METHOD1;
        this.offset = 0;
        this.hasMoreFrames = true;
        this.enabled = false;
        // Four-byte header with no Lc placeholder; nextChunk keeps it at four bytes and then
        // appends le.
        this.header = new byte[]{0, ins, p1, p2};
        this.ins = ins;
        this.le = le;
        this.hasLe = true;
        this.commandSet = IDESFireEV1.CommandSet.ISO;
        this.communicationType = communicationType;
    }

    public ApduCommand(
        byte ins,
        byte p1,
        byte p2,
        byte[] data,
        IDESFireEV1.CommunicationType communicationType) {
        this.header = null;
        this.data = null;
        this.tail = null;
        this.frame = null;
        this.frameLength = -1;
        this.paddingMethod = ICryptoGram.PaddingMethod.METHOD1;
        this.offset = 0;
        this.hasMoreFrames = true;
        this.enabled = false;
        if (data == null) {
            throw new NullPointerException("DESFireCommand constructor - data == null");
        } else {
            this.ins = ins;
            // The fifth byte is an Lc placeholder that nextChunk overwrites with the data length;
            // no Le follows because hasLe is false.
            this.header = new byte[]{0, ins, p1, p2, 0};
            this.hasLe = false;
            // Copying keeps later changes to the caller's array out of the command.
            this.data = Arrays.copyOf(data, data.length);
            this.commandSet = IDESFireEV1.CommandSet.ISO;
            this.communicationType = communicationType;
        }
    }

    public ApduCommand(
        byte ins, IDESFireEV1.CommunicationType communicationType, IDESFireEV1.CommandSet commandSet) {
        this.header = null;
        this.data = null;
        this.tail = null;
        this.frame = null;
        this.frameLength = -1;
        this.paddingMethod = ICryptoGram.PaddingMethod.METHOD1;
        this.offset = 0;
        this.hasMoreFrames = true;
        this.enabled = false;
        this.ins = ins;
        // Native headers start from ins and carry no Lc or Le; ISO headers get a fixed five-byte
        // prefix ending in the Lc placeholder, plus a zero le.
        switch(commandSet) {
        case Native:
            this.header = CustomModules.getUtility().append(ins, new byte[0][]);
            this.hasLe = false;
            break;
        case ISO:
            this.header = new byte[]{-112, ins, 0, 0, 0};
            this.le = 0;
            this.hasLe = true;
            break;
        default:
        }

        this.commandSet = commandSet;
        this.communicationType = communicationType;
    }

    public ApduCommand(
        byte ins, byte[] data, byte le, IDESFireEV1.CommunicationType communicationType) {
        this.header = null;
        this.data = null;
        this.tail = null;
        this.frame = null;
        this.frameLength = -1;
        this.paddingMethod = ICryptoGram.PaddingMethod.METHOD1;
        this.offset = 0;
        this.hasMoreFrames = true;
        this.enabled = false;
        if (data == null) {
            throw new NullPointerException("DESFireCommand constructor - data == null");
        } else {
            this.ins = -120;
            // The command goes out with instruction -120, and the caller's ins is placed in the P2
            // position of the header.
            this.header = new byte[]{0, -120, 0, ins, 0};
            this.le = le;
            this.hasLe = true;
            this.data = Arrays.copyOf(data, data.length);
            this.commandSet = IDESFireEV1.CommandSet.ISO;
            this.communicationType = communicationType;
        }
    }

    public ApduCommand(
        byte ins,
        byte[] header,
        IDESFireEV1.CommunicationType communicationType,
        IDESFireEV1.CommandSet commandSet) {
        this.header = null;
        this.data = null;
        this.tail = null;
        this.frame = null;
        this.frameLength = -1;
        this.paddingMethod = ICryptoGram.PaddingMethod.METHOD1;
        this.offset = 0;
        this.hasMoreFrames = true;
        this.enabled = false;
        this.ins = ins;
        if (header == null) {
            throw new NullPointerException("DESFireCommand constructor - header == null");
        } else if (header.length == 0) {
            throw new IllegalArgumentException("DESFireCommand constructor - header.length == 0");
        } else {
            switch(commandSet) {
            case Native:
                this.header = CustomModules.getUtility().append(ins, header);
                this.hasLe = false;
                break;
            case ISO:
                this.header = new byte[]{-112, ins, 0, 0, 0};
                // The caller's header bytes follow the fixed prefix, so nextChunk counts them in
                // Lc together with any data.
                this.header = CustomModules.getUtility().append(new byte[][]{this.header, header});
                this.le = 0;
                this.hasLe = true;
            default:
            }

            this.commandSet = commandSet;
            this.communicationType = communicationType;
        }
    }

    public ApduCommand(
        byte ins,
        byte[] header,
        byte[] data,
        IDESFireEV1.CommunicationType communicationType,
        IDESFireEV1.CommandSet commandSet) {
        this.header = null;
        this.data = null;
        this.tail = null;
        this.frame = null;
        this.frameLength = -1;
        this.paddingMethod = ICryptoGram.PaddingMethod.METHOD1;
        this.offset = 0;
        this.hasMoreFrames = true;
        this.enabled = false;
        // Data may be empty but not null; header may be null for either command set.
        if (data == null) {
            throw new NullPointerException("DESFireCommand constructor -data == null");
        } else {
            this.ins = ins;
            switch(commandSet) {
            case Native:
                if (header != null) {
                    this.header = CustomModules.getUtility().append(ins, header);
                } else {
                    this.header = CustomModules.getUtility().append(ins, new byte[0][]);
                }

                this.hasLe = false;
                break;
            case ISO:
                // With no data and no extra header the header is built without the Lc placeholder byte.
                if (data.length > 0 || header != null) {
                    this.header = new byte[]{-112, ins, 0, 0, 0};
                } else {
                    this.header = new byte[]{-112, ins, 0, 0};
                }

                if (header != null) {
                    this.header = CustomModules.getUtility().append(new byte[][]{this.header, header});
                }

                this.le = 0;
                this.hasLe = true;
            default:
            }

            this.data = Arrays.copyOf(data, data.length);
            this.commandSet = commandSet;
            this.communicationType = communicationType;
        }
    }

    // Builds the full command once, then returns it frame by frame (at most 60 bytes each).
    public final byte[] nextChunk() {
        if (this.frameLength == -1) {
            if (this.header != null) {
                this.frame = Arrays.copyOf(this.header, this.header.length);
            }

            if (this.data != null) {
                this.frame = CustomModules.getUtility().append(new byte[][]{this.frame, this.data});
            }

            if (this.tail != null) {
                this.frame = CustomModules.getUtility().append(new byte[][]{this.frame, this.tail});
            }

            if (this.commandSet == IDESFireEV1.CommandSet.ISO) {
                // Lc becomes the count of bytes after the first five. For example, the prefix plus
                // 3 data bytes gives 8 bytes and Lc 3. A frame with nothing after byte 4 is cut to
                // its first four bytes, which drops an unused Lc placeholder.
                if(this.frame.length - 5 > 0)this.frame[4] = (byte)(this.frame.length - 5);
                else this.frame = CustomModules.getUtility().append(new byte[][]{Arrays.copyOfRange(this.frame, 0, 4)});
                if (this.hasLe) {
                    this.frame = CustomModules.getUtility().append(new byte[][]{this.frame, new byte[]{this.le}});
                }
            }

            this.frameLength = this.frame.length;
        }

        byte[] response = null;
        switch(this.commandSet) {
        case Native:
            // Native example with a 130-byte frame: the first call returns bytes 0 to 59 and sets
            // offset to 60. Because 70 bytes remain, the second call returns -81 followed by bytes
            // 60 to 118 and sets offset to 119. The third call returns -81 followed by the last 11
            // bytes and clears hasMoreFrames.
            if (this.hasMoreFrames) {
                byte[] firstByte;
                if (this.offset == 0) {
                    if (this.frameLength < 60) {
                        response = CustomModules.getUtility().append(new byte[][]{null, Arrays.copyOfRange(this.frame, this.offset, this.frameLength)});
                        this.hasMoreFrames = false;
                        this.offset = this.frameLength;
                    } else {
                        response = CustomModules.getUtility().append(new byte[][]{null, Arrays.copyOfRange(this.frame, this.offset, this.offset + 60)});
                        this.offset += 60;
                    }
                } else if(this.frameLength - this.offset < 59) {
                    this.hasMoreFrames = false;
                    firstByte = new byte[]{-81};
                    response = CustomModules.getUtility().append(new byte[][]{firstByte, Arrays.copyOfRange(this.frame, this.offset, this.frameLength)});
                    this.offset = this.frameLength;
                } else {
                    firstByte = new byte[]{-81};
                    response = CustomModules.getUtility().append(new byte[][]{firstByte, Arrays.copyOfRange(this.frame, this.offset, this.offset + 60 - 1)});
                    this.offset += 59;
                }
            }
            break;
        case ISO:
            // ISO frames of up to 60 bytes are returned whole in a single call.
            if (this.frameLength > 60) {
                // ISO example with a 120-byte frame: the first piece takes bytes 0 to 58 and sets
                // offset to 59. With 61 bytes left, the next piece carries 54 bytes and moves
                // offset to 113. The last 7 bytes then go out in a 12-byte piece whose Lc is 6.
                if (this.frame[0] == -112) {
                    if (this.offset == 0) {
                        response = new byte[60];
                        System.arraycopy(this.frame, 0, response, 0, 59);
                        // The first piece keeps the original header but rewrites Lc to 54, the
                        // count of bytes from index 5 to 58, and sets byte 59 to 0 as Le.
                        response[4] = 54;
                        response[59] = 0;
                        this.offset = 59;
                    } else if(this.frameLength - this.offset > 54) {
                        byte[] header = new byte[]{-112, -81, 0, 0, 54};
                        response = new byte[60];
                        System.arraycopy(header, 0, response, 0, 5);
                        System.arraycopy(this.frame, this.offset, response, 5, 54);
                        response[59] = 0;
                        // Moves offset forward by the 54 payload bytes just copied.
                        this.offset = this.offset + 60 - 6;
                    } else {
                        response = new byte[this.frameLength - this.offset + 5];
                        // Lc is the remainder minus one because the last remaining frame byte is
                        // the trailing le, which follows the data.
                        byte[] header = new byte[]{-112, -81, 0, 0, (byte)(this.frameLength - this.offset - 1)};
                        System.arraycopy(header, 0, response, 0, 5);
                        System.arraycopy(this.frame, this.offset, response, 5, this.frameLength - this.offset);
                        this.offset = this.frameLength;
                        this.hasMoreFrames = false;
                    }
                } else {
                    // Longer frames that do not start with -112 are cut to their first 60 bytes
                    // and marked as finished.
                    response = Arrays.copyOf(this.frame, 60);
                    this.offset = this.frameLength;
                    this.hasMoreFrames = false;
                }
            } else {
                response = Arrays.copyOf(this.frame, this.frameLength);
                this.offset = this.frameLength;
                this.hasMoreFrames = false;
            }
        default:
            return response;
        }
        return response;
    }

    /**
     * Native reads the first header byte and ISO reads the second, where the ISO constructors
     * place the instruction; any other set yields 0.
     */
    final byte getCommandByte() {
        byte commandByte = 0;
        switch(this.commandSet) {
        case Native:
            commandByte = this.header[0];
            break;
        case ISO:
            commandByte = this.header[1];
            break;
        default:
        }
        return commandByte;
    }
}
