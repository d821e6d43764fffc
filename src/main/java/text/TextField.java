package text;

import android.graphics.Paint;
import java.util.ArrayList;
import java.util.List;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Rectangle;

/**
 * Text laid out in lines: explicit line breaks, and word wrap at maxWidth when set. The size is
 * the widest line and the line count times the line height, from android.graphics.Paint metrics
 * of the font style, plus padding on each side. Alignment (0 left, 1 centre, 2 right) places each
 * line within the widest one.
 */
public class TextField extends DisplayObject {
    private String text = "";
    private FontStyle fontStyle;
    private int alignment, padding;
    /**
     * NaN never wraps, because every comparison with NaN is false.
     */
    private float maxWidth = Float.NaN;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<String> lines = new ArrayList<>();
    private final List<Float> lineWidths = new ArrayList<>();
    private float textWidth, lineHeight;
    private boolean layoutValid;

    public String getText() { return text; }

    public void setText(String value) {
        text = value == null ? "" : value;
        // Layout is rebuilt lazily on the next getLines, getLineX or bounds query.
        layoutValid = false;
    }

    public FontStyle getFontStyle() { return fontStyle; }

    public void setFontStyle(FontStyle value) {
        fontStyle = value;
        layoutValid = false;
    }

    public int getAlignment() { return alignment; }
    /**
     * No relayout is needed, since getLineX reads alignment each call.
     */
    public void setAlignment(int value) { alignment = value; }
    public int getPadding() { return padding; }

    public void setPadding(int value) {
        padding = value;
        layoutValid = false;
    }

    public float getMaxWidth() { return maxWidth; }

    /** Lines wrap at this width (padding excluded); NaN means no wrapping. */
    public void setMaxWidth(float value) {
        maxWidth = value;
        layoutValid = false;
    }

    /** The text tint. */
    public int getMultColor() { return getColor(); }
    public void setMultColor(int value) { setColor(value); }

    public List<String> getLines() {
        validate();
        return lines;
    }

    /** Where line i starts, after padding and alignment. */
    public float getLineX(int i) {
        validate();
        return padding + (textWidth - lineWidths.get(i)) * alignment / 2f;
    }

    @Override
    protected void getLocalBounds(Rectangle out) {
        validate();
        out.setX(0f);
        out.setY(0f);
        out.setWidth(textWidth + 2 * padding);
        // Height example: 3 lines at 20 px spacing with padding 4 gives 68.
        out.setHeight(lines.size() * lineHeight + 2 * padding);
    }

    private void validate() {
        if (layoutValid) return;
        layoutValid = true;
        // Without a style, the paint keeps whatever typeface and size it last had.
        if (fontStyle != null) {
            paint.setTypeface(fontStyle.getFont());
            paint.setTextSize(fontStyle.getSize());
        }
        // Spacing is read after the size is set, so it matches the style's font.
        lineHeight = paint.getFontSpacing();
        lines.clear();
        lineWidths.clear();
        // The -1 limit keeps trailing empties: "a\n" gives two lines, and double spaces keep an
        // empty word.
        for (String paragraph : text.split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ", -1)) {
                String next = line.isEmpty() ? word : line + " " + word;
                // The first word on a line is never moved, so a single word wider than maxWidth
                // stays on its own line.
                if (!line.isEmpty() && paint.measureText(next) > maxWidth) {
                    lines.add(line);
                    line = word;
                } else {
                    line = next;
                }
            }
            // Each paragraph adds at least one line, even when empty.
            lines.add(line);
        }
        textWidth = 0f;
        for (String line : lines) {
            float w = paint.measureText(line);
            lineWidths.add(w);
            textWidth = Math.max(textWidth, w);
        }
        // Empty text still splits into one empty line; clearing it leaves a height of padding
        // only.
        if (text.isEmpty()) {
            lines.clear();
            lineWidths.clear();
        }
    }

    @Override
    public String toString() {
        return super.toString() + " \"" + text + "\"";
    }
}
