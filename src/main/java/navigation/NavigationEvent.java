/*
 * Immutable value for one back-gesture frame: the swipe edge, the progress, the touch coordinates
 * and the frame time. Two events are equal only when all five fields match, and hashCode combines
 * the same five fields.
 */
package navigation;

public final class NavigationEvent {

    public final int swipeEdge;
    public final float progress;
    public final float touchX;
    public final float touchY;
    public final long frameTimeMillis;

    public NavigationEvent(int swipeEdge, float progress, float touchX, float touchY, long frameTimeMillis) {
        this.swipeEdge = swipeEdge;
        this.progress = progress;
        this.touchX = touchX;
        this.touchY = touchY;
        this.frameTimeMillis = frameTimeMillis;
    }


    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || NavigationEvent.class != obj.getClass()) {
            return false;
        }
        NavigationEvent navigationEvent = (NavigationEvent) obj;
        // Floats are compared with ==, so an event holding a NaN is equal only to the same
        // instance.
        return this.touchX == navigationEvent.touchX && this.touchY == navigationEvent.touchY && this.progress == navigationEvent.progress && this.swipeEdge == navigationEvent.swipeEdge && this.frameTimeMillis == navigationEvent.frameTimeMillis;
    }

    @Override
    public final int hashCode() {
        // Builds the hash in the order touchX, touchY, progress, swipeEdge, frameTimeMillis,
        // multiplying the running value by 31 before adding each next hash. If every field hash
        // were 1, the result is 31^4+31^3+31^2+31+1 = 954305.
        return Long.hashCode(this.frameTimeMillis) + ((Integer.hashCode(this.swipeEdge) + ((Float.hashCode(this.progress) + ((Float.hashCode(this.touchY) + (Float.hashCode(this.touchX) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        // Fields are copied into locals and printed in touchX, touchY, progress, swipeEdge,
        // frameTimeMillis order.
        float f = this.touchX;
        float f2 = this.touchY;
        float f3 = this.progress;
        int i = this.swipeEdge;
        long j = this.frameTimeMillis;
        StringBuilder sb = new StringBuilder("NavigationEvent(touchX=");
        sb.append(f);
        sb.append(", touchY=");
        sb.append(f2);
        sb.append(", progress=");
        sb.append(f3);
        sb.append(", swipeEdge=");
        sb.append(i);
        sb.append(", frameTimeMillis=");
        sb.append(j);
        sb.append(")");
        return sb.toString();
    }
}
