package com.ixsatix.preview;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.widget.TextView;

/**
 * A TextView that ends text longer than its maximum number of lines with an ellipsis. A stock
 * TextView only does that for a single line. getText still returns the whole text that was set.
 */
public class EllipsizingTextView extends TextView {
	private static final String ELLIPSIS = "\u2026";

	private CharSequence fullText;
	private CharSequence shownText;
	private int maxLines;
	private boolean isStale;
	private boolean isEllipsizing;

	public EllipsizingTextView(Context context) {
		super(context);
	}

	@Override
	public void setMaxLines(int maxlines) {
		super.setMaxLines(maxlines);
		this.maxLines = maxlines;
		isStale = true;
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		if (!isEllipsizing) {
			fullText = text;
			isStale = true;
		}
		shownText = text;
		super.setText(text, type);
	}

	@Override
	public CharSequence getText() {
		if (fullText == null)
			return super.getText();
		return fullText;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		isStale = true;
	}

	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		super.setPadding(left, top, right, bottom);
		isStale = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (isStale)
			resetText();
		super.onDraw(canvas);
	}

	/**
	 * Shows the whole text when it fits in maxLines at the current width, or else as much of it as
	 * fits followed by the ellipsis.
	 */
	private void resetText() {
		isStale = false;
		CharSequence workingText = fullText == null ? "" : fullText;
		int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		if (maxLines > 0 && width > 0) {
			Layout layout = createWorkingLayout(workingText, width);
			if (layout.getLineCount() > maxLines) {
				String text = workingText.toString();
				String cut = text.substring(0, layout.getLineEnd(maxLines - 1)).trim();
				while (cut.length() > 0 && createWorkingLayout(cut + ELLIPSIS, width).getLineCount() > maxLines)
					cut = cut.substring(0, cut.length() - 1).trim();
				workingText = cut + ELLIPSIS;
			}
		}
		if (!workingText.toString().equals(shownText == null ? "" : shownText.toString())) {
			isEllipsizing = true;
			try {
				setText(workingText);
			} finally {
				isEllipsizing = false;
			}
		}
	}

	private Layout createWorkingLayout(CharSequence text, int width) {
		return new StaticLayout(text, getPaint(), width, Layout.Alignment.ALIGN_NORMAL,
				getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
	}
}
