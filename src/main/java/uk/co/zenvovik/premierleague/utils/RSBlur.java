/*
 * Blurs a bitmap with the RenderScript intrinsic blur and writes the result back into that same
 * bitmap, which is also returned. A RenderScript context, an input allocation wrapping the bitmap,
 * an output allocation of the same type and the blur script are created in that order and run
 * once. The finally block then releases whichever of them were created, even if a step threw.
 */
package uk.co.zenvovik.premierleague.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class RSBlur
{
	
	    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
		public static Bitmap blur(final Context context, final Bitmap original, final int radius) throws RSRuntimeException
	{
	        RenderScript rs = null;
	        Allocation input = null;
	        Allocation output = null;
	        ScriptIntrinsicBlur blur = null;
			
	        try
	        {
	            rs = RenderScript.create(context);
	            rs.setMessageHandler(new RenderScript.RSMessageHandler());
	            input = Allocation.createFromBitmap(rs, original, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
	            output = Allocation.createTyped(rs, input.getType());
	            blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
				
	            blur.setInput(input);
	            // ScriptIntrinsicBlur accepts a radius above 0 and up to 25.
	            blur.setRadius(radius);
	            blur.forEach(output);
	            // The blurred pixels overwrite the caller's bitmap, so its unblurred content is
	            // lost.
	            output.copyTo(original);
	        }
	        finally
	        {
	            if (rs != null)
				{
	                rs.destroy();
	            }
				
	            if (input != null)
				{
	                input.destroy();
	            }
				
	            if (output != null)
				{
	                output.destroy();
	            }
				
	            if (blur != null)
				{
	                blur.destroy();
	            }
	        }
			
	        return original;
	    }
	
}
