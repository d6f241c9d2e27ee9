/*
 * Picks team-mate colours from one reused Random: any hue, saturation from 0.7 up to 1 and value
 * from 0.35 up to 0.5.
 */
package red.lilu.outmap;

import android.graphics.Color;

import java.util.Random;

/**
 * 队友随机颜色：色相随机，饱和且偏深(明度0.35~0.5)，白色名字清晰可读，也不会与超时的灰色混淆
 */
public class ColorRandom {
    private Random random = new Random();

    public int getColor() {
        float hue = random.nextFloat() * 360;
        float saturation = 0.7f + random.nextFloat() * 0.3f;
        float value = 0.35f + random.nextFloat() * 0.15f;
        return Color.HSVToColor(new float[]{hue, saturation, value});
    }
}
