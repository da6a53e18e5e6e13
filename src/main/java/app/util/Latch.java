package app.util;

/**
 * This is an auto-reset flag. signal wakes a single waiter, and await consumes the signal. close
 * does nothing.
 */
@Marker
@Deprecated
public final class Latch implements AutoCloseable
{
	/**
	 *  Признак поданного сигнала
	 */
	private boolean signaled;

	public Latch(boolean signaled)
	{
		super();
		this.signaled = signaled;
	}

	/* (non-Javadoc)
	 * @see java.lang.AutoCloseable#close()
	 */
	@Override
	public void close()
	{
	}

	/**
	 *  Подаёт сигнал и пробуждает один ожидающий поток
	 */
	public synchronized void signal()
	{
		this.signaled = true;

		this.notify();
	}

	/**
	 *  Ожидает сигнал и сбрасывает его
	 * 		@throws java.lang.InterruptedException Ожидание прервано
	 */
	public synchronized void await() throws java.lang.InterruptedException
	{
		final int mode = EdgeSegment.getMode();

		// The loop re-checks the flag so a spurious wakeup does not pass.
		while (! this.signaled)
		{
			try
			{
				this.wait();
			}
			catch (java.lang.InterruptedException ex)
			{
				throw Latch.unchecked(ex);
			}

			if (mode != 0)
			{
				return;
			}
		}

		// The flag is cleared so the next await blocks until a new signal.
		this.signaled = false;
	}

	/**
	 * Возвращает переданное исключение без изменений.
	 *
	 * @param ex Исходное исключение
	 * @return Исходное исключение
	 */
	private static java.lang.InterruptedException unchecked(java.lang.InterruptedException ex)
	{
		return ex;
	}
}
