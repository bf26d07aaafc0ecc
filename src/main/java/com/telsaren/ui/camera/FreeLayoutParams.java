/*
 * Holds preset placement transforms for arranging two, three or four pictures, and returns one
 * preset chosen by picture count and position index. Each preset is an array with one row per
 * picture. Each row holds nine floats that read as a 3x3 matrix in row-major order whose last row
 * is 0, 0, 1, so every row is an affine transform. getSelectedValues is the only lookup: it picks
 * a static table by its two arguments and returns a shallow copy of it, or null when that pair has
 * no preset.
 */
package com.telsaren.ui.camera;

/**
 * In each row, entries 0, 1, 3 and 4 form the 2x2 linear part, and entries 2 and 5 are the x and y
 * translation. Rotated rows follow the pattern {a, b, tx, -b, a, ty}. That is a uniform scale of
 * sqrt(a²+b²) combined with a rotation whose angle has tangent b/a.
 */
public class FreeLayoutParams {
    // 两个图片:
    public static float[][] two1 = {
            {1.1170352f, -0.28310284f, 52.54818f, 0.28310284f, 1.1170352f, 96.55496f, 0f, 0f, 1f},
            {0.590959f, 0.22634754f, 204.00572f, -0.22634754f, 0.590959f, 92.97842f, 0f, 0f, 1f}
    };

    /**
     * Worked example for the first row: a = 1.0541795 and b = 0.24937855 give a scale of
     * sqrt(1.1113 + 0.0622) ≈ 1.083 and a turn of about 13.3 degrees, with the picture placed at
     * (5.50, 94.81).
     */
    public static float[][] two2 = {
            {1.0541795f, 0.24937855f, 5.495268f, -0.24937855f, 1.0541795f, 94.80601f, 0f, 0f, 1f},
            {0.68446386f, -0.21332662f, 234.80884f, 0.21332662f, 0.68446386f, 245.49194f, 0f, 0f, 1f}
    };

    /**
     * Both rows have zero off-diagonal terms, so they only scale and move. The first picture is
     * enlarged by 1.186 and shifted to (95.84, 129.17), and the second is shrunk to 0.765 and
     * shifted to (31.27, 28.21).
     */
    public static float[][] two3 = {
            {1.1863381f, 0f, 95.84459f, 0f, 1.1863381f, 129.16696f, 0f, 0f, 1f},
            {0.76542515f, 0f, 31.27169f, 0f, 0.76542515f, 28.212326f, 0f, 0f, 1f}
    };

    public static float[][] two4 = {
            {0.92348933f, 0.21966992f, 7.780596f, -0.21966992f, 0.92348933f, 76.51519f, 0f, 0f, 1f},
            {0.8561827f, -0.22196867f, 195.2032f, 0.22196867f, 0.8561827f, 188.3635f, 0f, 0f, 1f}
    };

    // 三个图片:
    public static float[][] three1 = {
            {0.8482847f, 0.23815838f, -12.5631275f, -0.23815838f, 0.8482847f, 70.00045f, 0f, 0f, 1f},
            {0.79514194f, -0.29524854f, 226.15443f, 0.29524854f, 0.79514194f, 64.35691f, 0f, 0f, 1f},
            {0.81168467f, -0.19764672f, 123.58948f, 0.19764672f, 0.81168467f, 218.27716f, 0f, 0f, 1f}
    };

    /**
     * A negative translation, as in the first row here (tx = -5.78), puts that picture's origin
     * left of x = 0, so part of it starts outside that edge.
     */
    public static float[][] three2 = {
            {1.1407857f, 0.32961297f, -5.7761383f, -0.32961297f, 1.1407857f, 116.7557f, 0f, 0f, 1f},
            {0.4089132f, 0.24202278f, 247.92288f, -0.24202278f, 0.4089132f, 88.38588f, 0f, 0f, 1f},
            {0.5478553f, -0.14062858f, 273.14926f, 0.14062858f, 0.5478553f, 291.3528f, 0f, 0f, 1f}
    };

    public static float[][] three3 = {
            {1.1775273f, 0f, 15.03017f, 0f, 1.1775273f, 95.53413f, 0f, 0f, 1f},
            {0.50761753f, -0.115804836f, 258.0106f, 0.115804836f, 0.50761753f, 333.8233f, 0f, 0f, 1f},
            {0.5503824f, 0.16412002f, 211.26326f, -0.16412002f, 0.5503824f, 58.758587f, 0f, 0f, 1f}
    };

    public static float[][] three4 = {
            {0.3994211f, -0.35023397f, 323.46048f, 0.35023397f, 0.3994211f, 3.7748835f, 0f, 0f, 1f},
            {1.0435028f, 0.34453043f, 0.107234955f, -0.34453043f, 1.0435028f, 117.180115f, 0f, 0f, 1f},
            {0.5101422f, -0.1459799f, 188.0604f, 0.1459799f, 0.5101422f, 334.95166f, 0f, 0f, 1f}
    };

    /**
     * Every row in this preset is unrotated, so the three pictures differ only in size and offset:
     * one large picture at scale 1.172 and two at about 0.54.
     */
    public static float[][] three5 = {
            {0.54582936f, 0f, 260.8035f, 0f, 0.54582936f, 25.170372f, 0f, 0f, 1f},
            {1.1723088f, 0f, 52.98419f, 0f, 1.1723088f, 141.651f, 0f, 0f, 1f},
            {0.54317003f, 0f, 17.069088f, 0f, 0.54317003f, 66.353645f, 0f, 0f, 1f}
    };

    public static float[][] three6 = {
            {0.454005f, 0f, 282.43762f, 0f, 0.454005f, 18.289627f, 0f, 0f, 1f},
            {0.84912646f, 0.42316777f, -11.025043f, -0.42316777f, 0.84912646f, 178.61871f, 0f, 0f, 1f},
            {0.53025454f, -0.17118679f, 227.35669f, 0.17118679f, 0.53025454f, 339.38425f, 0f, 0f, 1f}
    };

    // 四个图片:
    public static float[][] four1 = {
            {0.7466582f, 0.1598429f, 18.309671f, -0.1598429f, 0.7466582f, 69.1942f, 0f, 0f, 1f},
            {0.6940175f, -0.1730746f, 222.29411f, 0.1730746f, 0.6940175f, 58.4138f, 0f, 0f, 1f},
            {0.7031836f, -0.22097f, 89.22184f, 0.22097f, 0.7031836f, 229.69069f, 0f, 0f, 1f},
            {0.7316758f, 0.1786133f, 154.41745f, -0.1786133f, 0.7316758f, 281.71405f, 0f, 0f, 1f}
    };

    /**
     * The first row is a pure scale of 1.207 at (54.10, 24.07). The other three rows are rotated
     * and shrunk to roughly half size, for example sqrt(0.4746² + 0.1320²) ≈ 0.49 for the second.
     */
    public static float[][] four2 = {
            {1.2070732f, 0f, 54.099953f, 0f, 1.2070732f, 24.071114f, 0f, 0f, 1f},
            {0.4745665f, -0.13196047f, 56.70953f, 0.13196047f, 0.4745665f, 339.4031f, 0f, 0f, 1f},
            {0.5007093f, 0.10543202f, 120.23636f, -0.10543202f, 0.5007093f, 364.65836f, 0f, 0f, 1f},
            {0.49700323f, -0.08734108f, 274.83228f, 0.08734108f, 0.49700323f, 340.3699f, 0f, 0f, 1f}
    };

    public static float[][] four3 = {
            {0.44992256f, -0.20139995f, 73.83693f, 0.20139995f, 0.44992256f, 7.7317715f, 0f, 0f, 1f},
            {0.54513824f, -0.14595713f, 272.78336f, 0.14595713f, 0.54513824f, 25.592737f, 0f, 0f, 1f},
            {1.081562f, 0.3598655f, -30.067963f, -0.3598655f, 1.081562f, 191.13152f, 0f, 0f, 1f},
            {0.4955536f, -0.15062554f, 275.0014f, 0.15062554f, 0.4955536f, 328.15854f, 0f, 0f, 1f}
    };

    public static float[][] four4 = {
            {0.3863528f, -0.28261992f, 297.71945f, 0.28261992f, 0.3863528f, -2.8220758f, 0f, 0f, 1f},
            {0.36317292f, 0.20122318f, 32.953087f, -0.20122318f, 0.36317292f, 413.34653f, 0f, 0f, 1f},
            {0.89938205f, 0.20210811f, 3.0935931f, -0.20210811f, 0.89938205f, 61.216263f, 0f, 0f, 1f},
            {0.8072326f, -0.223197f, 203.79054f, 0.223197f, 0.8072326f, 218.09633f, 0f, 0f, 1f}
    };

    public static float[][] four5 = {
            {0.39836162f, -0.15065524f, 295.14597f, 0.15065524f, 0.39836162f, 358.95236f, 0f, 0f, 1f},
            {0.42396584f, -0.2903677f, 303.8922f, 0.2903677f, 0.42396584f, 5.9174747f, 0f, 0f, 1f},
            {0.98818237f, 0.22339214f, 8.824276f, -0.22339214f, 0.98818237f, 62.491516f, 0f, 0f, 1f},
            {0.34460086f, -0.26645863f, 122.727f, 0.26645863f, 0.34460086f, 334.39154f, 0f, 0f, 1f}
    };

    /**
     * Like three5, this preset has no rotation in any row, only per-picture scale and offset.
     */
    public static float[][] four6 = {
            {1.2826493f, 0f, 55.277184f, 0f, 1.2826493f, 103.80168f, 0f, 0f, 1f},
            {0.5997604f, 0f, 28.305288f, 0f, 0.5997604f, 25.534273f, 0f, 0f, 1f},
            {0.42338133f, 0f, 4.5215034f, 0f, 0.42338133f, 119.43061f, 0f, 0f, 1f},
            {0.54298145f, 0f, 271.1917f, 0f, 0.54298145f, 51.491676f, 0f, 0f, 1f}
    };

    public static float[][] four7 = {
            {0.9568149f, 0f, 18.53899f, 0f, 0.9568149f, 211.0478f, 0f, 0f, 1f},
            {0.44394243f, -0.2537129f, 126.58803f, 0.2537129f, 0.44394243f, 0.74569166f, 0f, 0f, 1f},
            {0.26025063f, -0.35224012f, 339.27948f, 0.35224012f, 0.26025063f, 81.26659f, 0f, 0f, 1f},
            {0.35902375f, -0.08776856f, 305.07343f, 0.08776856f, 0.35902375f, 381.51596f, 0f, 0f, 1f}
    };

    /**
     * Selects a table first by pictureCount (2, 3 or 4) and then by position, which runs 0–3 for
     * two pictures, 0–5 for three and 0–6 for four. The returned array therefore has pictureCount
     * rows. For example, (3, 4) yields a copy of three5.
     */
    public static float[][] getSelectedValues(int pictureCount, int position) {
        // Stays null for any pictureCount other than 2, 3 or 4 and for positions outside those
        // ranges, including negative ones, so callers must check the result before indexing it.
        float[][] values = null;
        if (pictureCount == 2) {
            switch (position) {
                case 0:
                    // clone() on an array of arrays copies only the outer array. The caller may
                    // reorder or replace rows freely, but the nine-float rows are the same objects
                    // stored in the static table. Writing into them changes that preset for every
                    // later call.
                    values = two1.clone();
                    break;
                case 1:
                    values = two2.clone();
                    break;
                case 2:
                    values = two3.clone();
                    break;
                case 3:
                    values = two4.clone();
                    break;

                default:
                    break;
            }
        } else if (pictureCount == 3) {
            // Three pictures have six presets, so positions 4 and 5 are valid here but fall
            // through to null for two pictures.
            switch (position) {
                case 0:
                    values = three1.clone();
                    break;
                case 1:
                    values = three2.clone();
                    break;
                case 2:
                    values = three3.clone();
                    break;
                case 3:
                    values = three4.clone();
                    break;
                case 4:
                    values = three5.clone();
                    break;
                case 5:
                    values = three6.clone();
                    break;

                default:
                    break;
            }
        } else if (pictureCount == 4) {
            // Four pictures offer seven presets, the widest range, ending with four7 at position
            // 6.
            switch (position) {
                case 0:
                    values = four1.clone();
                    break;
                case 1:
                    values = four2.clone();
                    break;
                case 2:
                    values = four3.clone();
                    break;
                case 3:
                    values = four4.clone();
                    break;
                case 4:
                    values = four5.clone();
                    break;
                case 5:
                    values = four6.clone();
                    break;
                case 6:
                    values = four7.clone();
                    break;

                default:
                    break;
            }
        }
        return values;
    }

}
