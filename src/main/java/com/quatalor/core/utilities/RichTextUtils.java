/*
 * Swaps every span of one type in a styled text for a span the converter makes from it, keeping
 * each span's range and flags.
 */
package com.quatalor.core.utilities;

import android.text.SpannableString;
import android.text.Spanned;

/**
 * Replaces the spans of one type in a text with spans made from them.
 */
public class RichTextUtils {

    /**
     * Maps one source span to the span that replaces it over the same range.
     */
    public interface SpanConverter<A, B> {
        B convert(A span);
    }

    public static <A, B> Spanned replaceAll(Spanned original, Class<A> sourceType, SpanConverter<A, B> converter) {
        // Works on a copy, so the original text keeps its spans.
        SpannableString result = new SpannableString(original);
        // The span array is taken once before the loop, so new spans are never revisited, even
        // when they are the source type.
        for (A span : result.getSpans(0, result.length(), sourceType)) {
            int start = result.getSpanStart(span);
            int end = result.getSpanEnd(span);
            int flags = result.getSpanFlags(span);
            // The old span is removed before the new one is set, so the two never overlap on the
            // range.
            result.removeSpan(span);
            result.setSpan(converter.convert(span), start, end, flags);
        }
        return result;
    }
}
