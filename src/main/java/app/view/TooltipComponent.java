/*
 * A Swing component that paints a Canvas's content with antialiasing, draws the canvas overlay
 * text on top, and asks the canvas for tooltips. Registering with the shared ToolTipManager makes
 * Swing query the tooltip text as the pointer hovers.
 */
package app.view;

class TooltipComponent extends javax.swing.JComponent
{
	final Canvas parent;
	final java.awt.Font tooltipFont;
	
	TooltipComponent(Canvas parent)
	{
		// An opaque component tells Swing that it fills every pixel itself.
		super.setOpaque(true);
		this.parent = parent;

		this.tooltipFont = new java.awt.Font("Dialog", java.awt.Font.PLAIN, 10);

		javax.swing.ToolTipManager.sharedInstance().registerComponent(this);
	}

	@Override
	protected void paintComponent(java.awt.Graphics g)
	{
		super.paintComponent(g);

		// Content is painted first so the overlay text stays on top.
		paintCanvas(g);

		paintOverlayText(g);
	}

	private void paintCanvas(java.awt.Graphics g) {
		// Works on a copy so the antialiasing hint does not carry over to g; the copy is disposed
		// even if painting throws.
		java.awt.Graphics2D graphics = (java.awt.Graphics2D) g.create();
		try {
			graphics.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
			this.parent.paintContent(graphics);
		}
		finally
		{
			graphics.dispose();
		}
	}

	// paints the overlay text, if any, with a light shadow
	private void paintOverlayText(java.awt.Graphics g) {
		Object overlay = this.parent.getOverlay();
		if (overlay != null)
		{
			String text = overlay.toString();
			java.awt.Graphics2D graphics = (java.awt.Graphics2D) g.create();
			try
			{
				graphics.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING, java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				graphics.setFont(this.tooltipFont);
				int maxAscent = g.getFontMetrics().getMaxAscent();
				graphics.setColor(java.awt.Color.WHITE);
				// The white copy is drawn first and the dark gray one 1 pixel right and down over
				// it. Example: an ascent of 10 puts the baselines at y 25 and 26.
				graphics.drawString(text, 5, 15 + maxAscent);
				graphics.setColor(java.awt.Color.DARK_GRAY);
				graphics.drawString(text, 6, 16 + maxAscent);
			}
			finally
			{
				graphics.dispose();
			}
		}
	}

	@Override
	public javax.swing.JToolTip createToolTip()
	{
		// The canvas supplies the tooltip, which is then bound to this component.
		javax.swing.JToolTip tip = this.parent.createToolTip();
		tip.setComponent(this);
		return tip;
	}

	@Override
	public String getToolTipText(java.awt.event.MouseEvent event)
	{
		return this.parent.getToolTipText(event);
	}
}
