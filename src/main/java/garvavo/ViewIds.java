package garvavo;

import com.velvino.R;

public final class ViewIds {
    public static final int headersInput = R.id.headersInput;
    public static final int headersText = R.id.headersText;
}
