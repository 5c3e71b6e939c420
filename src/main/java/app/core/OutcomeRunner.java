/*
 * Runs a CompleterListener synchronously and returns an OutcomeHolder carrying its result or
 * failure. The FrameCompleter and the holder refer to each other. value starts as the listener's
 * Class object and is replaced only by a non-null result.
 */
package app.core;

import topUpConfig.CompleterListener;
import topUpConfig.CompletionSink;
import topUpConfig.FrameCompleter;
import topUpConfig.OutcomeHolder;

public abstract class OutcomeRunner {
   public static OutcomeHolder executeAndCapture(CompleterListener listener) {
      FrameCompleter completer = new FrameCompleter();
      completer.sink = new CompletionSink();
      OutcomeHolder holder = new OutcomeHolder(completer);
      completer.outcome = holder;
      completer.value = listener.getClass();

      try {
         Object result = listener.complete(completer);
         if (result != null) {
            completer.value = result;
         }
      } catch (Exception e) {
         // Exceptions are recorded on the holder instead of propagating; Errors are not caught
         // here.
         holder.failures.record(e);
      }

      return holder;
   }
}
