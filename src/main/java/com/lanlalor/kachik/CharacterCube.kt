/*
 * Builds a 33×33×33 RGBA colour lookup table from a character's tone and colour parameters, and
 * keeps recent tables cached by character id.
 */
package com.lanlalor.kachik

import android.util.LruCache

object CharacterCube {
    // Bounded: each cube is 33³×4 floats.
    private val cache=LruCache<String,FloatArray>(6)
    /**
     * The tone curve passes through five knots and uses harmonic-mean slopes with Hermite
     * segments. With default knots, every slope is 1 and h(x)=x. Red varies fastest, then green,
     * then blue. Weight w=4l(1−l) is 1 at l=0.5 and 0 at 0 or 1, so warmth and tint act on
     * midtones.
     */
    @Synchronized fun table(c:Character):FloatArray{cache.get(c.id)?.let{return it};val p=c.parameters;val xs=floatArrayOf(0f,.18f,.50f,.80f,1f);val ys=floatArrayOf(p.v("black",0f),p.v("toe",.18f),p.v("mid",.50f),p.v("shoulder",.80f),p.v("white",1f));val d=FloatArray(4){(ys[it+1]-ys[it])/(xs[it+1]-xs[it])};val m=FloatArray(5);m[0]=d[0];m[4]=d[3];for(i in 1..3)m[i]=2f*d[i-1]*d[i]/maxOf(.0001f,d[i-1]+d[i]);fun h(m:FloatArray,f:Float):Float{var x=f.coerceIn(0f,1f);val i=when{x<xs[1]->0;x<xs[2]->1;x<xs[3]->2;else->3};val w=xs[i+1]-xs[i];val t=(x-xs[i])/w;val t2=t*t;val t3=t2*t;return((2*t3-3*t2+1)*ys[i]+(t3-2*t2+t)*w*m[i]+(-2*t3+3*t2)*ys[i+1]+(t3-t2)*w*m[i+1]).coerceIn(0f,1f)};val a=FloatArray(33*33*33*4);var k=0;for(b in 0..32)for(g in 0..32)for(r in 0..32){val x=r/32f;val y=g/32f;val z=b/32f;val rw=p.v("redWeight",.30f);val l=x*rw+y*.60f+z*(.40f-rw);val w=(4f*l*(1f-l)).coerceIn(0f,1f);val sat=p.v("saturation",1f);val warm=p.v("warmth",0f);val tint=p.v("tint",0f);val red=h(m,l+(x-l)*sat+maxOf(0f,x-maxOf(y,z))*c.response[0]);val green=h(m,l+(y-l)*sat+maxOf(0f,y-maxOf(x,z))*c.response[1]);val blue=h(m,l+(z-l)*sat+maxOf(0f,z-maxOf(x,y))*c.response[2]);a[k++]=(red+warm*w+tint*.30f*w).coerceIn(0f,1f);a[k++]=(green-tint*.50f*w).coerceIn(0f,1f);a[k++]=(blue-warm*w+tint*.30f*w).coerceIn(0f,1f);a[k++]=1f};cache.put(c.id,a);return a};private fun Map<String,Float>.v(s:String,d:Float)=this[s]?:d
}
