package app.util;

/**
 * Представляет реализацию итератора для одиночных значений
 *
 * @param <T> Тип значения
 */
@Marker
@Deprecated
public final class SingleIterator<T> implements Cursor2<T>, java.util.Iterator<T>
{
	/**
	 *  Хранимое значение
	 */
	private final T item;

	/**
	 *  Признак того, что следующее значение получено
	 */
	private boolean fetched;
	/**
	 *  Признак того, что следующее значение существует
	 */
	private boolean present;

	/**
	 *  Признак того, что итерация завершена
	 */
	private boolean taken;

	public SingleIterator(T item)
	{
		super();

		this.item = item;
	}

	/**
	 *  Возвращает хранимое значение
	 * 		@return Хранимое значение
	 */
	@Override
	public final T current()
	{
		return this.item;
	}

	@Override
	public final void dispose()
	{
	}

	/**
	 *  Продвигает курсор на следующий элемент и возвращает
	 * состояние возможной передвижки
	 * 		@return Состояние возможной передвижки
	 */
	@Override
	public final boolean moveNext()
	{
		// The item is yielded once per reset, even when it is null.
		if (this.taken)
		{
			return false;
		}

		this.taken = true;

		return true;
	}

	/**
	 *  Сбрасывает текущее состояние курсора
	 */
	@Override
	public final void reset()
	{
		this.taken = false;
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#next()
	 */
	@Override
	public T next()
	{
		// next and hasNext share the cached fetched/present pair. Repeated hasNext calls therefore
		// advance only once, and next clears fetched only after returning the item.
		if (! this.fetched)
		{
			this.fetched = true;
			this.present = this.moveNext();
		}

		if (this.present)
		{
			this.fetched = false;

			return this.current();
		}

		throw new java.util.NoSuchElementException();
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#hasNext()
	 */
	@Override
	public boolean hasNext()
	{
		if (! this.fetched)
		{
			this.fetched = true;
			this.present = this.moveNext();
		}

		return this.present;
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#remove()
	 */
	@Override
	public void remove()
	{
		// Removal is unsupported because the single item is fixed at construction.
		throw new java.lang.UnsupportedOperationException();
	}
}
