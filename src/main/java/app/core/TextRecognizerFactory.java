/*
 * Assembles a zzn from shared components. The JobComponent from ComponentRegistry supplies a
 * handle keyed by the options and an executor from its provider, and LocaleResolver supplies a
 * cache looked up by the options' name.
 */
package app.core;

import com.google.mlkit.vision.text.internal.zzn;

import java.util.concurrent.Executor;

import jobs.JobComponent;
import jobs.JobHandle;
import locale.LocaleCache;
import locale.LocaleResolver;
import locale2.ComponentRegistry;
import locale2.ExecutorHolder;
import options.RecognizerOptions;
import recognizer.RecognizerOptionsImpl;

public abstract class TextRecognizerFactory {
   public static zzn newTextRecognizer(RecognizerOptions options) {
      JobComponent component = (JobComponent)ComponentRegistry.getInstance().get(JobComponent.class);
      JobHandle handle = (JobHandle)component.handles.get(options);
      ExecutorHolder executors = component.executors;
      // options must be a RecognizerOptionsImpl or the cast throws ClassCastException. getClass()
      // makes null options fail here with NullPointerException.
      RecognizerOptionsImpl optionsImpl = (RecognizerOptionsImpl)options;
      optionsImpl.getClass();
      Executor executor = (Executor)executors.provider.get();
      LocaleCache cache = LocaleResolver.resolve(optionsImpl.getName());
      return new zzn(handle, executor, cache, options);
   }
}
