package lannotec;

import com.qihoo.messenger.internal.DefaultMessengerCodec;

/**
 * The codec a DelegatingMessengerCodec hands its work to; subclass it to change how values travel.
 */
public class CodecDelegate extends DefaultMessengerCodec {
}
