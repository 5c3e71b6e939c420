/*
 * Turns camera postview images into rotated Bitmaps, maps task records into result objects, and
 * builds factory objects, with the constructor's kind choosing the branch in c and f. toBitmap
 * reads a format code, an image and a rotation from a p0.b_2 pair, converts YUV through an
 * intermediate reader or decodes JPEG and rotates it with a Matrix, and closes the input image.
 * The f method either wraps a Context from the container or builds a y7.a_2 whose reference queue
 * is drained by a background daemon thread.
 */
package app.shape;

import app.analysis.e1_2;
import app.analysis.k1_2;
import app.analysis.w0_2;
import app.analysis.w1_2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

import androidx.camera.core.ImageProcessingUtil;
import androidx.recyclerview.widget.RecyclerView;

import g0.f2_2;

import app.core.dd;
import app.core.id;
import app.core.ud;

import java.lang.ref.ReferenceQueue;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

import l5.e8_2;
import l5.jg;
import l5.ug;
import l5.y1_2;

public class ImageProcessor implements c0.b_2, f4.b_2, jg, y6.d_2 {

    // Selects which conversion or factory this instance performs
    public final int kind;
    public static ImageProcessor instance;

    public ImageProcessor(int kind){
        this.kind = kind;
    }
    /**
     * The view is ignored and kind is fixed at 11, which falls into the default branch of both c
     * and f.
     */
    public ImageProcessor(RecyclerView view){
    this.kind = 11;
    }

    @Override
    public Object get() {
        // Each call creates a new single-thread executor, so results from separate calls never
        // share a thread.
        return new i0.f(Executors.newSingleThreadExecutor());
    }


    @Override
    public boolean a(f2_2 resultObject) {
        // Returns false for every argument.
        return false;
    }

    /**
     * The pair must carry the format code in c, the image in a and the rotation in degrees in f;
     * the input image is closed on both normal conversion paths.
     */
    public Object toBitmap(Object obj) throws Exception {
        p0.b_2 pair = (p0.b_2)obj;
        final int format = pair.c;
        final Object proxy = pair.a;
        w1_2 reader  = null;
        try{
        final int rotation = pair.f;
        Bitmap object;
        // 35 is ImageFormat.YUV_420_888; 256 and 4101 are JPEG formats
        if(format == 35){
            k1_2 image = (k1_2)proxy;
            // Rotations of 90 or 270 give 1 here, so the reader is built with image.e() and
            // image.a() swapped; 0 or 180 keep the original order.
            final int rotated = ( rotation % 180 ) != 0 ? 1 : 0;
            reader = new w1_2(a.a_2.a(rotated != 0 ? image.a() : image.e(),rotated != 0 ? image.e() : image.a(),1,2));
            // Four bytes per pixel, so a 640 by 480 image needs a direct buffer of 1,228,800
            // bytes.
            ByteBuffer buffer = ByteBuffer.allocateDirect(image.e() * image.a() * 4);
            final w0_2 converted = ImageProcessingUtil.d(image, reader, buffer, rotation,false);
            image.close();
            // A null conversion result is turned into an e1_2 rather than being passed on to ud.a.
            if(converted == null){
                    throw new e1_2("Can't covert YUV to RGB",null);
            }
            object = ud.a(converted);
            converted.close();
        }else{
            // Any format other than 35, 256 or 4101 is rejected before the proxy is cast.
            if(format != 256 && format != 4101){
                    throw new IllegalArgumentException("Invalid postview image format : " + format);
            }
            final k1_2 image = (k1_2)proxy;
            final Bitmap source = ud.a(image);
            image.close();
            final Matrix matrix = new Matrix();
            matrix.postRotate((float)rotation);
            object = Bitmap.createBitmap(source,0,0,source.getWidth(),source.getHeight(),matrix,true);
        }
        return object;
    }catch (UnsupportedOperationException ex){
            // The message names YUV only for format 35 and JPEG for the other two accepted
            // formats.
            final e1_2 error = new e1_2("Can't convert " + ((format == 35)?"YUV":"JPEG") + " to bitmap", ex);
            throw error;
        }finally {
            // reader stays null on the JPEG path, so only the YUV path has a reader to close here.
            if(reader != null){
                reader.close();
            }
        }
    }




    @Override
    public Object c(Object loadEventTask) {
        switch (kind)
        {
            case 6:{
                ug block;
                // The ug fields T, U, V and W are cast to String, Rect, List and String in that
                // order.
                final h8.a_2 words = new h8.a_2((String)(block = (ug)loadEventTask).T, (Rect)block.U,(List)block.V, (String)block.W, null);
                // A null block.Z is replaced by a fresh empty list before it reaches dd.a.
                dd.a(block.Z == null ? new ArrayList<>() : block.Z,new i7.f(6));
                return words;
            }
            default:{
                e8_2 element =  (e8_2) loadEventTask;

                y1_2 box =  element.U;
                String label = (String) element.Z;
                List item = j8.d_2.b(box);
                // When id.b accepts the label it becomes "und"; the text on the next lines gets
                // the same check and becomes an empty string instead.
                label = (id.b(label)) ? "und" : label;
                String text = (String) element.X;
                String transacLog = (id.b(text)) ? "" : text;

                dd.a(Arrays.asList(element.T),new w7.a_2());
                // The Rect is derived from the list built from box, not read from the element.
                Rect exception = j8.d_2.a(item);
                float value =  ((y1_2) element.U).X;

                return  new h8.b_2(transacLog,exception,item,label,null);
            }
        }



    }

    @Override
    public Object f(f0.k_2 container) {
        // Kind 12 builds the cleaner-backed factory; every other kind builds a y7.j from the
        // container's Context.
        switch (kind)
        {
            default: {
                return  (Object)new y7.j((Context) container.a(Context.class));
            }
            case 12:{
                y7.a_2 factory = new y7.a_2();
                androidx.emoji2.text.n_2 action = new androidx.emoji2.text.n_2(1);
                ReferenceQueue queue = factory.a;
                Set references = factory.b;
                // The y7.k_2 registers with the same queue and set that the cleaner thread reads,
                // carrying the n_2 action.
                references.add(new y7.k_2(factory, queue, references, action));

                j0.j dereference = new j0.j(29, queue, references);
                Thread daemon = new Thread(((Runnable) dereference), "MlKitCleaner");
                // As a daemon the thread does not keep the process alive; each call to this branch
                // starts another such thread.
                daemon.setDaemon(true);
                daemon.start();
                return factory;
            }
        }
    }
}
