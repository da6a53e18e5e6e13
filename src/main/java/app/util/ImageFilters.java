/*
 * Provides static image helpers: an in-place Gaussian blur, blending of two colours, creation of
 * images that suit the screen, and re-scaling of gradient paints. blur builds a one-dimensional
 * kernel with gaussianKernel, which samples gaussianValue and normalises the weights. It runs that
 * kernel horizontally into a temporary image and then vertically back into the caller's image.
 * transformGradient rebuilds linear and radial gradients, putting the transform from
 * scaleTransform in front of the paint's own transform.
 */
package app.util;

import app.geometry.PointView;

import java.awt.Color;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

public final class ImageFilters {
	
	private ImageFilters(){}

	public static void blur(BufferedImage paintImage, double sigma, int size) {
		
		// A size of 1 gives one normalised weight of 1, which would leave the image unchanged, so
		// the work is skipped.
		if(size==1){
			
			return;
		}
		

		Kernel filterV = new Kernel(1, size, gaussianKernel(sigma, size));
		// EDGE_NO_OP copies pixels where the kernel does not fit, so a border about size/2 pixels
		// wide is left unblurred by each pass.
		ConvolveOp cop = new ConvolveOp(filterV, ConvolveOp.EDGE_NO_OP, null);
		
		Kernel filterH = new Kernel(size, 1, gaussianKernel(sigma, size));
		ConvolveOp cop2 = new ConvolveOp(filterH, ConvolveOp.EDGE_NO_OP, null);
		
		BufferedImage tmpImage = createImage(paintImage.getWidth(), paintImage.getHeight(), true);

		// ConvolveOp cannot filter an image onto itself, so the horizontal pass writes into
		// tmpImage and the vertical pass writes back into paintImage, where the caller finds the
		// result.
		cop2.filter(paintImage, tmpImage);
		cop.filter(tmpImage, paintImage);		
	}
	
	static float[] gaussianKernel(double sigma,int size){
		
		float[] result=new float[size];
		float sum=0;
		
		for(int i=0;i<result.length;i++){
			
			// Samples are taken at i - (size-1)/2; for size 5 the offsets are -2 to 2, so the
			// weights are symmetric about the kernel centre.
			result[i]=(float)gaussianValue(sigma,i-(size-1)*.5);
			sum+=result[i];
		}
		
		for(int i=0;i<result.length;i++){
			
			// Dividing by the sum makes the weights add up to 1, so the blur keeps overall
			// brightness. It also cancels the constant scale and the averaging inside
			// gaussianValue, so only the shape of the curve matters.
			result[i]/=sum;
		}
		
		return result;
	}
	
	private static double gaussianValue(double sigma, double x) {
		
		double scale=1./(Math.sqrt(2*Math.PI)*sigma);
		double result=0;
		
		// samples the density around x and averages over a fixed count of 11
		for(double i=x-.5;i<x+.6;i+=.1){
			
			result+=scale*Math.pow(Math.E, -i*i/(2*sigma*sigma));
		}
		
		// The result is the mean of the samples over a unit-wide interval centred on x. This
		// approximates the density integrated across one pixel rather than taken at a single
		// point.
		result/=11;
		
		return result;
	}
	
	public static final Color blendColors(final Color color1, final Color color2, final double mux) {
		
		// mux weights color1 and theinverse weights color2. With mux 0.25, a red of 200 and a red
		// of 100 give 200*0.25+100*0.75 = 125. The clamps keep each channel within 0..255 when mux
		// lies outside 0..1, and the cast truncates.
		double theinverse = 1.0 - mux;
		
		int a = (int) Math.min(255, Math.max(0, color1.getAlpha() * mux + color2.getAlpha() * theinverse));
		int r = (int) Math.min(255, Math.max(0, color1.getRed() * mux + color2.getRed() * theinverse));
		int g = (int) Math.min(255, Math.max(0, color1.getGreen() * mux + color2.getGreen() * theinverse));
		int b = (int) Math.min(255, Math.max(0, color1.getBlue() * mux + color2.getBlue() * theinverse));

		return new Color(r, g, b, a);
	}
	
	public static BufferedImage createImage(final int width, final int height, final boolean alpha){
		
		final GraphicsConfiguration gfxConfig;

		// With no display there is no screen configuration, so the code falls back to a plain ARGB
		// or RGB BufferedImage.
		if (GraphicsEnvironment.isHeadless()) {
			
			gfxConfig = null;
		} else {
			
			gfxConfig = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
		}

		if (gfxConfig != null) {
			
			return gfxConfig.createCompatibleImage(width, height, alpha ? Transparency.TRANSLUCENT : Transparency.OPAQUE);
		}

		return new BufferedImage(width, height, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
	}
	
	public static Paint transformGradient(final MultipleGradientPaint paint,final PointView point){

		// The point's x and width go into the first offset and scale parameters, and its y and
		// height go into the second.
		return transformGradient(paint,point.getX(),point.getY(),point.getWidth(),point.getHeight());
	}

	public static Paint transformGradient(final MultipleGradientPaint paint,final double offsetY,final double offsetX,final double scaleY,final double scaleX) {
		
		// Only linear and radial gradients are rebuilt. Any other MultipleGradientPaint is
		// returned unchanged.
		if (paint instanceof LinearGradientPaint) {

			final LinearGradientPaint curLinearPaint = (LinearGradientPaint) paint;
			
			return new LinearGradientPaint(
					curLinearPaint.getStartPoint(), 
					curLinearPaint.getEndPoint(),
					curLinearPaint.getFractions(), 
					curLinearPaint.getColors(),
					curLinearPaint.getCycleMethod(), 
					curLinearPaint.getColorSpace(), 
					scaleTransform(paint.getTransform(),offsetY,offsetX,scaleY,scaleX));
			
		}
		
		if (paint instanceof RadialGradientPaint) {
			
			final RadialGradientPaint curRadialPaint = (RadialGradientPaint) paint;
			
			return new RadialGradientPaint(
					curRadialPaint.getCenterPoint(), 
					curRadialPaint.getRadius(),
					curRadialPaint.getFocusPoint(),
					curRadialPaint.getFractions(), 
					curRadialPaint.getColors(),
					curRadialPaint.getCycleMethod(),
					curRadialPaint.getColorSpace(), 
					scaleTransform(paint.getTransform(),offsetY,offsetX,scaleY,scaleX));
			
		} 
		return paint;
	}

	private static AffineTransform scaleTransform(final AffineTransform original,final double offsetY,final double offsetX,final double scaleY,final double scaleX) {
		
		// The first scale and offset act along the x axis and the second pair along y. Scales
		// below 0.1 are raised to 0.1, so a width of 0 or less becomes 0.1 instead of collapsing
		// or mirroring the gradient.
		final AffineTransform result = new AffineTransform(Math.max(0.1f, scaleY), 0, 0,Math.max(0.1f, scaleX), offsetY, offsetX);
		
		// After concatenation the paint's original transform is applied first, then the new scale
		// and offset.
		result.concatenate(original);
		
		return result;
	}
}
