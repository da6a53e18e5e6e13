package app.view;

/**
 * Whether label text that does not fit its width is broken into lines.
 */
public enum TextWrapping
{
  /** The text stays on its lines. */
  NO_WRAP,
  /** Lines longer than the width are broken at word boundaries. */
  WRAP
}
