/*
 * Converts SizeD values to and from text through ArrayConverter, treating width and height as a
 * two-element array in that order. Parsing first recognizes the names Empty, Zero and Infinite and
 * hands any other text to the base parser; formatting writes Empty only for a value equal to
 * SizeD.EMPTY.
 */
package app.geometry;

import A.A.A.properties.ConversionContext;
import A.A.A.properties.ConverterMarker;
import app.util.Errors;
import app.util.Marker;

import java.util.Locale;

import javax.annotation.Nonnull;

@Deprecated
@Marker@ConverterMarker
public final class PointConverter extends ArrayConverter<SizeD> {
	/**
	 * Instantiates a new {@code PointConverter} instance.
	 */public
	PointConverter(){ super(SizeD.class); }
	@Override
	protected double[] toArray(@Nonnull SizeD h){ return new double[]{h.width, h.height}; }

@Override
@Deprecated
@Marker
public String formatValue(@Nonnull SizeD h, Locale locale, ConversionContext ga){
	return SizeD.areEqual(h, SizeD.EMPTY) ? "Empty" : super.formatValue(h, locale, ga);
}

	@Override
	@Nonnull
	SizeD parseValue(String s, Locale locale, ConversionContext ga){
		return "Empty".equals(s)
				? SizeD.EMPTY
				: "Zero".equals(s)
				? SizeD.ZERO
				: "Infinite".equals(s)? SizeD.INFINITE : super.parseValue(s, locale, ga);
	}

	@Override
	@Nonnull
	protected SizeD fromArray(Double... ds){
		// Any token count other than two, such as one or three values, is rejected with an
		// invalid-argument error.
		if(ds.length != 2) throw Errors.invalidArgument("Wrong number of tokens", "values");
		return new SizeD(
				ds[0], ds[1]
		);
	}
@Override
public boolean accepts(Object o, ConversionContext ga){ return o instanceof SizeD; }
}
