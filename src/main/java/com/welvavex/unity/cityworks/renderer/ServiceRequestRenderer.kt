/*
 * Builds a fixed unique-value renderer definition, held as one JSON text, that assigns a marker
 * picture and a legend label to each feature according to its "status" field. The map keys spell
 * several status strings for the same state, so "COMPLETED", "COMP", "FINISH" and "FINISHED" all
 * map to the label "Completed", "IP", "PROGRESS" and "IN_PROGRESS" map to "In Progress", "START"
 * and "STARTED" map to "Start", and "OPEN" maps to "Open". Any other status value falls to the
 * default symbol labelled "<all other values>". Every symbol, the default one included, takes its
 * size and vertical offset from the three constants, so changing one constant changes all the
 * markers together.
 */
package com.welvavex.unity.cityworks.renderer

import kotlin.jvm.JvmStatic

/**
 * Singleton holder with no mutable state: the constants are fixed at compile time, and the
 * renderer text is built once when the object is first initialised and then reused by every
 * caller. Because an object initialises lazily and only once, reading renderer has no side effects
 * after the first access. The JSON has a top-level "transparency" of 0 and a "renderer" block with
 * "type" "uniqueValue" and "field1" "status". Under that format's rules, each entry in
 * "uniqueValueInfos" is matched against a feature's status value, and a feature that matches no
 * entry is drawn with "defaultSymbol".
 */
object ServiceRequestRenderer {
    /**
     * Width of every picture marker, written into each "width" entry through the $width template.
     * As a public const on an object it compiles to a static final field, so Java callers can read
     * it directly, and Kotlin inlines its value wherever it is used. It is independent of the
     * picture's own pixel size: the renderer scales the embedded PNG to 18 by 22 whatever its
     * native dimensions. Changing only this value alters the marker's aspect ratio.
     */
    const val width = 18
    /**
     * Height of every picture marker, written into each "height" entry. The vertical offset below
     * is a separate literal and is not computed from this value: with height 22 and yOffset 11 the
     * offset is exactly half the height, 22 / 2 = 11. If the height is changed to, say, 30,
     * yOffset stays at 11 unless it is edited as well, and the marker then shifts by less than
     * half of its new height.
     */
    const val height = 22
    /**
     * Vertical offset applied to every picture marker, including the default one, through the
     * $yOffset template; "xoffset" and "angle" stay fixed at 0 in the text. The value 11 equals
     * half of the 22 height, so each picture is moved along the y axis by half its own height
     * relative to the feature's point. Being private, it cannot be seen outside this object,
     * unlike width and height, which any caller can read.
     */
    private const val yOffset = 11
    @JvmStatic
    val renderer: String = "   {\n" +
            "     \"transparency\": 0,\n" +
            "     \"renderer\": {\n" +
            "       \"fieldDelimiter\": \", \",\n" +
            "       \"uniqueValueInfos\": [\n" +
            "         {\n" +
            "           \"label\": \"Completed\",\n" +
            "           \"symbol\": {\n" +
            "             \"imageData\": \"iVBORw0KGgoAAAANSUhEUgAAADYAAABECAYAAADKr8YXAAAACXBIWXMAAAC/AAAAvwFipAVzAAAGxklEQVRogdVbX2xTVRj/2nVrt9J10JlrmPwRAoPFIJBA5KFxAvHVjhh90o0HjQk+8GIiidFo1D34QqImRkkY+mYMYHwzgMM9YCABXUhFCehkI1TXbZfS9XZrV/M7O6e5u7236709Z5Rf0uT+Offc73e/c77vfN/56iuVSmSH1EhPLxENEFGCiKK2jR4edCI6i58WT561k6KCWGqkZycRDRHR0w1Gxgm/QQFaPPmr+eISYqmRHmjopDj3B9r1kHbICMZ6tZWWthry6eGUkTodWijcN4+kw1o8OSROysTMpHz+FiOy+Z1S6+MvtjYOnUrk7n2Xy9z60FdamAvxm2VyjBgfftdwoSm4diq2+8waXyDSOAyqoFTIUPpq31Qxf3cNb7ULw9LPTxZZ+luMR4kUAFmZzP4Wg19a5HLv5+2wemdw0r7lg5zd8MulzlA+fZ59nYcJkAjGDlCr1lchBYbl/ZvvCtn7QAwM+2EoHtv3yxKzDiJTo69SIfvHQyVkRSDcTWt2fE3WkfXfpWd0blBO+bmfIlg/aweNSAqATJDNChOHhF84X6tJx/BrRFICkA0ymmHiEPU7PYg51eioJmPA6YYsQ4F5EO5aOmyMyfNUyN6ou+9qMjoSqxeB8DYq5icYqfD6IxW9PcjeYG1kEFwxYpFNx6it6xU2D+x8YkjrY7+m4FqanfiGMrcHpcsgnVhHz2cUjO1f7DzcbdsGhATwAZpCXTSTfFOqHI7GwysWCvdld+kJUolh2IViB1w/1xLdw+abTEglhrnlZZ2JZyKbjzUeMQjWEt1LrVrCcx/QGtaBshbgUog1h7fT6h1DNbSsjo6eT1lfMiDdeDQKpJj7+ezvND06IIUS+pIBKcSwtJnTL7NjxEpNobXLPmNG0bhbsaCtF9IddEhLMEPgBnP6FenEpM+xwgP3az8Vkbl8Yh4WtWIYy4R0Ykb6nOtnVMR+0olhWOVStllnW6Bt0ZiQLYYaP4YwpJa0Aj6CipCFVBGDwAhDqpEr5u/S1Gi/spSesggawyt9tY/5Nesa0EidlW7erVBGTAAEVJOwgxJii3HZQWqO7mHRsdVhwyFDo/P6FWZFVQxHJcScEjgCjGh0DwtzQnqCpkf7pcsgxXhAK8h1ICarB6s2HGF9yUDdxGAcYrtOlxM49aA5upf1Zbfp4BZ1EYMA7Vs/khb1Ep+f6BNphnrgmZggpQpIy7V1VW481ApPxJBRUklKILLpbc/z1hOxaLf9MiiwahsTxB+s3QD4A+3sGfZcoL3ifnv3x56GumtzjyHolOHFF3YtQLi7aiIIWWO4jwdjn7vr160gCPvhUO2+IlbqC/kJZt1qjaKxZjT4ykTk883w6rxdE8OXww/rPzaEOvaWNYg1IILGVRuodmLGRFkb+CAghsXz3Mxl1pfXWM2R2HLjGi8UL0Vb5ANFhgnJGSetWmFOJWRuDbKtp1q1VK1/R2LQSD59oaYXmLNUZLPwtVo2p1SA27RCsMo+AaziGA6Mf3+YNN+oZiTcAkTMPxmAbNYVionDGIgNs4uTPzZZ34eSA1nkZEKUQ1hh4jCMOg+U7/2Es8iTbxltTxwOWR94FApYZsdPGpm/PhGyPydqqaC1Z8kXmI3t+rZN9l6VamBupq+9NEulQhsRXdTiyV6x8hhgxY2lQtvUtZdzqja8VQCyQmZOSudclpT1lWuqoLlw18B8eN1r0UYtGMO0yN75Ss9ODDVzUkCfqDi1FmImePUYq9bx+ZpzLav3TQZjBzubWtdXFI/Bd6kiDsHtdl6KuX9y+fS5ybnpS52l0ryQSedVpuWEpl3p7EYiOk5EL9QigC8QmQ51Pl8Mr3ujs97oF6uQ7J0vJmHdSoXM6hof+56Ijmrx5N9L5KpS7AyCR4loJzMsNSAY25+Kbh3U3GoR2tH/PJbKpy/UWqJ7kYhQA3zcSmhZYsuBE9/Jq+fKld4oiOx46stQrXEUHPbM9dcNU/lruUIb/kiLJ2e8yOeZmBmpkZ4Ort33xGWnok4zLMWTwPtcC57ImCGFmACvLR4W2ovtPu1Yv8F8z9VD4hRa6rWWmNcDqbl7LlgvFxT70rrdagXXcE8VKVKxKcEFZAUfKGOFr7G2wTVTzXxCNilStduixZMYjqdwnB0/ETXvfzGTPn5CkDrF20qHyjqPo2JIZm4PpsRF07HO2yiBMmLcssHRI2DVRDxm8lVSrJ8TpFpFK7gbgAONBsJbmKYK2Zsa19bGR5YY2fwRiGPJH2xUQDkxTg5a28BPx7R4cqPqd65UkdiAw7EyrIjGaFFrzKwjul2J9ynfgzZBmWmvABH9D86mC6MyiGtyAAAAAElFTkSuQmCC\",\n" +
            "             \"width\": $width,\n" +
            "             \"height\": $height,\n" +
            "             \"xoffset\": 0,\n" +
            "             \"angle\": 0,\n" +
            "             \"yoffset\": $yOffset,\n" +
            "             \"contentType\": \"image/png\",\n" +
            "             \"type\": \"esriPMS\"\n" +
            "           },\n" +
            "           \"value\": \"COMPLETED\"\n" +
            "         },\n" +
            "         {\n" +
            "           \"label\": \"Completed\",\n" +
            "           \"symbol\": {\n" +
            "             \"imageData\": \"iVBORw0KGgoAAAANSUhEUgAAADYAAABECAYAAADKr8YXAAAACXBIWXMAAAC/AAAAvwFipAVzAAAGxklEQVRogdVbX2xTVRj/2nVrt9J10JlrmPwRAoPFIJBA5KFxAvHVjhh90o0HjQk+8GIiidFo1D34QqImRkkY+mYMYHwzgMM9YCABXUhFCehkI1TXbZfS9XZrV/M7O6e5u7236709Z5Rf0uT+Offc73e/c77vfN/56iuVSmSH1EhPLxENEFGCiKK2jR4edCI6i58WT561k6KCWGqkZycRDRHR0w1Gxgm/QQFaPPmr+eISYqmRHmjopDj3B9r1kHbICMZ6tZWWthry6eGUkTodWijcN4+kw1o8OSROysTMpHz+FiOy+Z1S6+MvtjYOnUrk7n2Xy9z60FdamAvxm2VyjBgfftdwoSm4diq2+8waXyDSOAyqoFTIUPpq31Qxf3cNb7ULw9LPTxZZ+luMR4kUAFmZzP4Wg19a5HLv5+2wemdw0r7lg5zd8MulzlA+fZ59nYcJkAjGDlCr1lchBYbl/ZvvCtn7QAwM+2EoHtv3yxKzDiJTo69SIfvHQyVkRSDcTWt2fE3WkfXfpWd0blBO+bmfIlg/aweNSAqATJDNChOHhF84X6tJx/BrRFICkA0ymmHiEPU7PYg51eioJmPA6YYsQ4F5EO5aOmyMyfNUyN6ou+9qMjoSqxeB8DYq5icYqfD6IxW9PcjeYG1kEFwxYpFNx6it6xU2D+x8YkjrY7+m4FqanfiGMrcHpcsgnVhHz2cUjO1f7DzcbdsGhATwAZpCXTSTfFOqHI7GwysWCvdld+kJUolh2IViB1w/1xLdw+abTEglhrnlZZ2JZyKbjzUeMQjWEt1LrVrCcx/QGtaBshbgUog1h7fT6h1DNbSsjo6eT1lfMiDdeDQKpJj7+ezvND06IIUS+pIBKcSwtJnTL7NjxEpNobXLPmNG0bhbsaCtF9IddEhLMEPgBnP6FenEpM+xwgP3az8Vkbl8Yh4WtWIYy4R0Ykb6nOtnVMR+0olhWOVStllnW6Bt0ZiQLYYaP4YwpJa0Aj6CipCFVBGDwAhDqpEr5u/S1Gi/spSesggawyt9tY/5Nesa0EidlW7erVBGTAAEVJOwgxJii3HZQWqO7mHRsdVhwyFDo/P6FWZFVQxHJcScEjgCjGh0DwtzQnqCpkf7pcsgxXhAK8h1ICarB6s2HGF9yUDdxGAcYrtOlxM49aA5upf1Zbfp4BZ1EYMA7Vs/khb1Ep+f6BNphnrgmZggpQpIy7V1VW481ApPxJBRUklKILLpbc/z1hOxaLf9MiiwahsTxB+s3QD4A+3sGfZcoL3ifnv3x56GumtzjyHolOHFF3YtQLi7aiIIWWO4jwdjn7vr160gCPvhUO2+IlbqC/kJZt1qjaKxZjT4ykTk883w6rxdE8OXww/rPzaEOvaWNYg1IILGVRuodmLGRFkb+CAghsXz3Mxl1pfXWM2R2HLjGi8UL0Vb5ANFhgnJGSetWmFOJWRuDbKtp1q1VK1/R2LQSD59oaYXmLNUZLPwtVo2p1SA27RCsMo+AaziGA6Mf3+YNN+oZiTcAkTMPxmAbNYVionDGIgNs4uTPzZZ34eSA1nkZEKUQ1hh4jCMOg+U7/2Es8iTbxltTxwOWR94FApYZsdPGpm/PhGyPydqqaC1Z8kXmI3t+rZN9l6VamBupq+9NEulQhsRXdTiyV6x8hhgxY2lQtvUtZdzqja8VQCyQmZOSudclpT1lWuqoLlw18B8eN1r0UYtGMO0yN75Ss9ODDVzUkCfqDi1FmImePUYq9bx+ZpzLav3TQZjBzubWtdXFI/Bd6kiDsHtdl6KuX9y+fS5ybnpS52l0ryQSedVpuWEpl3p7EYiOk5EL9QigC8QmQ51Pl8Mr3ujs97oF6uQ7J0vJmHdSoXM6hof+56Ijmrx5N9L5KpS7AyCR4loJzMsNSAY25+Kbh3U3GoR2tH/PJbKpy/UWqJ7kYhQA3zcSmhZYsuBE9/Jq+fKld4oiOx46stQrXEUHPbM9dcNU/lruUIb/kiLJ2e8yOeZmBmpkZ4Ort33xGWnok4zLMWTwPtcC57ImCGFmACvLR4W2ovtPu1Yv8F8z9VD4hRa6rWWmNcDqbl7LlgvFxT70rrdagXXcE8VKVKxKcEFZAUfKGOFr7G2wTVTzXxCNilStduixZMYjqdwnB0/ETXvfzGTPn5CkDrF20qHyjqPo2JIZm4PpsRF07HO2yiBMmLcssHRI2DVRDxm8lVSrJ8TpFpFK7gbgAONBsJbmKYK2Zsa19bGR5YY2fwRiGPJH2xUQDkxTg5a28BPx7R4cqPqd65UkdiAw7EyrIjGaFFrzKwjul2J9ynfgzZBmWmvABH9D86mC6MyiGtyAAAAAElFTkSuQmCC\",\n" +
            "             \"width\": $width,\n" +
            "             \"height\": $height,\n" +
            "             \"xoffset\": 0,\n" +
            "             \"angle\": 0,\n" +
            "             \"yoffset\": $yOffset,\n" +
            "             \"contentType\": \"image/png\",\n" +
            "             \"type\": \"esriPMS\"\n" +
            "           },\n" +
            "           \"value\": \"COMP\"\n" +
            "         },\n" +
            "         {\n" +
            "           \"label\": \"Completed\",\n" +
            "           \"symbol\": {\n" +
            "             \"imageData\": \"iVBORw0KGgoAAAANSUhEUgAAADYAAABECAYAAADKr8YXAAAACXBIWXMAAAC/AAAAvwFipAVzAAAGxklEQVRogdVbX2xTVRj/2nVrt9J10JlrmPwRAoPFIJBA5KFxAvHVjhh90o0HjQk+8GIiidFo1D34QqImRkkY+mYMYHwzgMM9YCABXUhFCehkI1TXbZfS9XZrV/M7O6e5u7236709Z5Rf0uT+Offc73e/c77vfN/56iuVSmSH1EhPLxENEFGCiKK2jR4edCI6i58WT561k6KCWGqkZycRDRHR0w1Gxgm/QQFaPPmr+eISYqmRHmjopDj3B9r1kHbICMZ6tZWWthry6eGUkTodWijcN4+kw1o8OSROysTMpHz+FiOy+Z1S6+MvtjYOnUrk7n2Xy9z60FdamAvxm2VyjBgfftdwoSm4diq2+8waXyDSOAyqoFTIUPpq31Qxf3cNb7ULw9LPTxZZ+luMR4kUAFmZzP4Wg19a5HLv5+2wemdw0r7lg5zd8MulzlA+fZ59nYcJkAjGDlCr1lchBYbl/ZvvCtn7QAwM+2EoHtv3yxKzDiJTo69SIfvHQyVkRSDcTWt2fE3WkfXfpWd0blBO+bmfIlg/aweNSAqATJDNChOHhF84X6tJx/BrRFICkA0ymmHiEPU7PYg51eioJmPA6YYsQ4F5EO5aOmyMyfNUyN6ou+9qMjoSqxeB8DYq5icYqfD6IxW9PcjeYG1kEFwxYpFNx6it6xU2D+x8YkjrY7+m4FqanfiGMrcHpcsgnVhHz2cUjO1f7DzcbdsGhATwAZpCXTSTfFOqHI7GwysWCvdld+kJUolh2IViB1w/1xLdw+abTEglhrnlZZ2JZyKbjzUeMQjWEt1LrVrCcx/QGtaBshbgUog1h7fT6h1DNbSsjo6eT1lfMiDdeDQKpJj7+ezvND06IIUS+pIBKcSwtJnTL7NjxEpNobXLPmNG0bhbsaCtF9IddEhLMEPgBnP6FenEpM+xwgP3az8Vkbl8Yh4WtWIYy4R0Ykb6nOtnVMR+0olhWOVStllnW6Bt0ZiQLYYaP4YwpJa0Aj6CipCFVBGDwAhDqpEr5u/S1Gi/spSesggawyt9tY/5Nesa0EidlW7erVBGTAAEVJOwgxJii3HZQWqO7mHRsdVhwyFDo/P6FWZFVQxHJcScEjgCjGh0DwtzQnqCpkf7pcsgxXhAK8h1ICarB6s2HGF9yUDdxGAcYrtOlxM49aA5upf1Zbfp4BZ1EYMA7Vs/khb1Ep+f6BNphnrgmZggpQpIy7V1VW481ApPxJBRUklKILLpbc/z1hOxaLf9MiiwahsTxB+s3QD4A+3sGfZcoL3ifnv3x56GumtzjyHolOHFF3YtQLi7aiIIWWO4jwdjn7vr160gCPvhUO2+IlbqC/kJZt1qjaKxZjT4ykTk883w6rxdE8OXww/rPzaEOvaWNYg1IILGVRuodmLGRFkb+CAghsXz3Mxl1pfXWM2R2HLjGi8UL0Vb5ANFhgnJGSetWmFOJWRuDbKtp1q1VK1/R2LQSD59oaYXmLNUZLPwtVo2p1SA27RCsMo+AaziGA6Mf3+YNN+oZiTcAkTMPxmAbNYVionDGIgNs4uTPzZZ34eSA1nkZEKUQ1hh4jCMOg+U7/2Es8iTbxltTxwOWR94FApYZsdPGpm/PhGyPydqqaC1Z8kXmI3t+rZN9l6VamBupq+9NEulQhsRXdTiyV6x8hhgxY2lQtvUtZdzqja8VQCyQmZOSudclpT1lWuqoLlw18B8eN1r0UYtGMO0yN75Ss9ODDVzUkCfqDi1FmImePUYq9bx+ZpzLav3TQZjBzubWtdXFI/Bd6kiDsHtdl6KuX9y+fS5ybnpS52l0ryQSedVpuWEpl3p7EYiOk5EL9QigC8QmQ51Pl8Mr3ujs97oF6uQ7J0vJmHdSoXM6hof+56Ijmrx5N9L5KpS7AyCR4loJzMsNSAY25+Kbh3U3GoR2tH/PJbKpy/UWqJ7kYhQA3zcSmhZYsuBE9/Jq+fKld4oiOx46stQrXEUHPbM9dcNU/lruUIb/kiLJ2e8yOeZmBmpkZ4Ort33xGWnok4zLMWTwPtcC57ImCGFmACvLR4W2ovtPu1Yv8F8z9VD4hRa6rWWmNcDqbl7LlgvFxT70rrdagXXcE8VKVKxKcEFZAUfKGOFr7G2wTVTzXxCNilStduixZMYjqdwnB0/ETXvfzGTPn5CkDrF20qHyjqPo2JIZm4PpsRF07HO2yiBMmLcssHRI2DVRDxm8lVSrJ8TpFpFK7gbgAONBsJbmKYK2Zsa19bGR5YY2fwRiGPJH2xUQDkxTg5a28BPx7R4cqPqd65UkdiAw7EyrIjGaFFrzKwjul2J9ynfgzZBmWmvABH9D86mC6MyiGtyAAAAAElFTkSuQmCC\",\n" +
            "             \"width\": $width,\n" +
            "             \"height\": $height,\n" +
            "             \"xoffset\": 0,\n" +
            "             \"angle\": 0,\n" +
            "             \"yoffset\": $yOffset,\n" +
            "             \"contentType\": \"image/png\",\n" +
            "             \"type\": \"esriPMS\"\n" +
            "           },\n" +
            "           \"value\": \"FINISH\"\n" +
            "         },\n" +
            "         {\n" +
            "           \"label\": \"Completed\",\n" +
            "           \"symbol\": {\n" +
            "             \"imageData\": \"iVBORw0KGgoAAAANSUhEUgAAADYAAABECAYAAADKr8YXAAAACXBIWXMAAAC/AAAAvwFipAVzAAAGxklEQVRogdVbX2xTVRj/2nVrt9J10JlrmPwRAoPFIJBA5KFxAvHVjhh90o0HjQk+8GIiidFo1D34QqImRkkY+mYMYHwzgMM9YCABXUhFCehkI1TXbZfS9XZrV/M7O6e5u7236709Z5Rf0uT+Offc73e/c77vfN/56iuVSmSH1EhPLxENEFGCiKK2jR4edCI6i58WT561k6KCWGqkZycRDRHR0w1Gxgm/QQFaPPmr+eISYqmRHmjopDj3B9r1kHbICMZ6tZWWthry6eGUkTodWijcN4+kw1o8OSROysTMpHz+FiOy+Z1S6+MvtjYOnUrk7n2Xy9z60FdamAvxm2VyjBgfftdwoSm4diq2+8waXyDSOAyqoFTIUPpq31Qxf3cNb7ULw9LPTxZZ+luMR4kUAFmZzP4Wg19a5HLv5+2wemdw0r7lg5zd8MulzlA+fZ59nYcJkAjGDlCr1lchBYbl/ZvvCtn7QAwM+2EoHtv3yxKzDiJTo69SIfvHQyVkRSDcTWt2fE3WkfXfpWd0blBO+bmfIlg/aweNSAqATJDNChOHhF84X6tJx/BrRFICkA0ymmHiEPU7PYg51eioJmPA6YYsQ4F5EO5aOmyMyfNUyN6ou+9qMjoSqxeB8DYq5icYqfD6IxW9PcjeYG1kEFwxYpFNx6it6xU2D+x8YkjrY7+m4FqanfiGMrcHpcsgnVhHz2cUjO1f7DzcbdsGhATwAZpCXTSTfFOqHI7GwysWCvdld+kJUolh2IViB1w/1xLdw+abTEglhrnlZZ2JZyKbjzUeMQjWEt1LrVrCcx/QGtaBshbgUog1h7fT6h1DNbSsjo6eT1lfMiDdeDQKpJj7+ezvND06IIUS+pIBKcSwtJnTL7NjxEpNobXLPmNG0bhbsaCtF9IddEhLMEPgBnP6FenEpM+xwgP3az8Vkbl8Yh4WtWIYy4R0Ykb6nOtnVMR+0olhWOVStllnW6Bt0ZiQLYYaP4YwpJa0Aj6CipCFVBGDwAhDqpEr5u/S1Gi/spSesggawyt9tY/5Nesa0EidlW7erVBGTAAEVJOwgxJii3HZQWqO7mHRsdVhwyFDo/P6FWZFVQxHJcScEjgCjGh0DwtzQnqCpkf7pcsgxXhAK8h1ICarB6s2HGF9yUDdxGAcYrtOlxM49aA5upf1Zbfp4BZ1EYMA7Vs/khb1Ep+f6BNphnrgmZggpQpIy7V1VW481ApPxJBRUklKILLpbc/z1hOxaLf9MiiwahsTxB+s3QD4A+3sGfZcoL3ifnv3x56GumtzjyHolOHFF3YtQLi7aiIIWWO4jwdjn7vr160gCPvhUO2+IlbqC/kJZt1qjaKxZjT4ykTk883w6rxdE8OXww/rPzaEOvaWNYg1IILGVRuodmLGRFkb+CAghsXz3Mxl1pfXWM2R2HLjGi8UL0Vb5ANFhgnJGSetWmFOJWRuDbKtp1q1VK1/R2LQSD59oaYXmLNUZLPwtVo2p1SA27RCsMo+AaziGA6Mf3+YNN+oZiTcAkTMPxmAbNYVionDGIgNs4uTPzZZ34eSA1nkZEKUQ1hh4jCMOg+U7/2Es8iTbxltTxwOWR94FApYZsdPGpm/PhGyPydqqaC1Z8kXmI3t+rZN9l6VamBupq+9NEulQhsRXdTiyV6x8hhgxY2lQtvUtZdzqja8VQCyQmZOSudclpT1lWuqoLlw18B8eN1r0UYtGMO0yN75Ss9ODDVzUkCfqDi1FmImePUYq9bx+ZpzLav3TQZjBzubWtdXFI/Bd6kiDsHtdl6KuX9y+fS5ybnpS52l0ryQSedVpuWEpl3p7EYiOk5EL9QigC8QmQ51Pl8Mr3ujs97oF6uQ7J0vJmHdSoXM6hof+56Ijmrx5N9L5KpS7AyCR4loJzMsNSAY25+Kbh3U3GoR2tH/PJbKpy/UWqJ7kYhQA3zcSmhZYsuBE9/Jq+fKld4oiOx46stQrXEUHPbM9dcNU/lruUIb/kiLJ2e8yOeZmBmpkZ4Ort33xGWnok4zLMWTwPtcC57ImCGFmACvLR4W2ovtPu1Yv8F8z9VD4hRa6rWWmNcDqbl7LlgvFxT70rrdagXXcE8VKVKxKcEFZAUfKGOFr7G2wTVTzXxCNilStduixZMYjqdwnB0/ETXvfzGTPn5CkDrF20qHyjqPo2JIZm4PpsRF07HO2yiBMmLcssHRI2DVRDxm8lVSrJ8TpFpFK7gbgAONBsJbmKYK2Zsa19bGR5YY2fwRiGPJH2xUQDkxTg5a28BPx7R4cqPqd65UkdiAw7EyrIjGaFFrzKwjul2J9ynfgzZBmWmvABH9D86mC6MyiGtyAAAAAElFTkSuQmCC\",\n" +
            "             \"width\": $width,\n" +
            "             \"height\": $height,\n" +
            "             \"xoffset\": 0,\n" +
            "             \"angle\": 0,\n" +
            "             \"yoffset\": $yOffset,\n" +
            "             \"contentType\": \"image/png\",\n" +
            "             \"type\": \"esriPMS\"\n" +
            "           },\n" +
            "           \"value\": \"FINISHED\"\n" +
            "         },\n" +
            "         {\n" +
            "           \"label\": \"In Progress\",\n" +
            "           \"symbol\": {\n" +
            "             \"imageData\": \"iVBORw0KGgoAAAANSUhEUgAAADYAAABECAYAAADKr8YXAAAACXBIWXMAAAC/AAAAvwFipAVzAAAGxklEQVRogdVbX2xTVRj/2nVrt9J10JlrmPwRAoPFIJBA5KFxAvHVjhh90o0HjQk+8GIiidFo1D34QqImRkkY+mYMYHwzgMM9YCABXUhFCehkI1TXbZfS9XZrV/M7O6e5u7236709Z5Rf0uT+Offc73e/c77vfN/56iuVSmSH1EhPLxENEFGCiKK2jR4edCI6i58WT561k6KCWGqkZycRDRHR0w1Gxgm/QQFaPPmr+eISYqmRHmjopDj3B9r1kHbICMZ6tZWWthry6eGUkTodWijcN4+kw1o8OSROysTMpHz+FiOy+Z1S6+MvtjYOnUrk7n2Xy9z60FdamAvxm2VyjBgfftdwoSm4diq2+8waXyDSOAyqoFTIUPpq31Qxf3cNb7ULw9LPTxZZ+luMR4kUAFmZzP4Wg19a5HLv5+2wemdw0r7lg5zd8MulzlA+fZ59nYcJkAjGDlCr1lchBYbl/ZvvCtn7QAwM+2EoHtv3yxKzDiJTo69SIfvHQyVkRSDcTWt2fE3WkfXfpWd0blBO+bmfIlg/aweNSAqATJDNChOHhF84X6tJx/BrRFICkA0ymmHiEPU7PYg51eioJmPA6YYsQ4F5EO5aOmyMyfNUyN6ou+9qMjoSqxeB8DYq5icYqfD6IxW9PcjeYG1kEFwxYpFNx6it6xU2D+x8YkjrY7+m4FqanfiGMrcHpcsgnVhHz2cUjO1f7DzcbdsGhATwAZpCXTSTfFOqHI7GwysWCvdld+kJUolh2IViB1w/1xLdw+abTEglhrnlZZ2JZyKbjzUeMQjWEt1LrVrCcx/QGtaBshbgUog1h7fT6h1DNbSsjo6eT1lfMiDdeDQKpJj7+ezvND06IIUS+pIBKcSwtJnTL7NjxEpNobXLPmNG0bhbsaCtF9IddEhLMEPgBnP6FenEpM+xwgP3az8Vkbl8Yh4WtWIYy4R0Ykb6nOtnVMR+0olhWOVStllnW6Bt0ZiQLYYaP4YwpJa0Aj6CipCFVBGDwAhDqpEr5u/S1Gi/spSesggawyt9tY/5Nesa0EidlW7erVBGTAAEVJOwgxJii3HZQWqO7mHRsdVhwyFDo/P6FWZFVQxHJcScEjgCjGh0DwtzQnqCpkf7pcsgxXhAK8h1ICarB6s2HGF9yUDdxGAcYrtOlxM49aA5upf1Zbfp4BZ1EYMA7Vs/khb1Ep+f6BNphnrgmZggpQpIy7V1VW481ApPxJBRUklKILLpbc/z1hOxaLf9MiiwahsTxB+s3QD4A+3sGfZcoL3ifnv3x56GumtzjyHolOHFF3YtQLi7aiIIWWO4jwdjn7vr160gCPvhUO2+IlbqC/kJZt1qjaKxZjT4ykTk883w6rxdE8OXww/rPzaEOvaWNYg1IILGVRuodmLGRFkb+CAghsXz3Mxl1pfXWM2R2HLjGi8UL0Vb5ANFhgnJGSetWmFOJWRuDbKtp1q1VK1/R2LQSD59oaYXmLNUZLPwtVo2p1SA27RCsMo+AaziGA6Mf3+YNN+oZiTcAkTMPxmAbNYVionDGIgNs4uTPzZZ34eSA1nkZEKUQ1hh4jCMOg+U7/2Es8iTbxltTxwOWR94FApYZsdPGpm/PhGyPydqqaC1Z8kXmI3t+rZN9l6VamBupq+9NEulQhsRXdTiyV6x8hhgxY2lQtvUtZdzqja8VQCyQmZOSudclpT1lWuqoLlw18B8eN1r0UYtGMO0yN75Ss9ODDVzUkCfqDi1FmImePUYq9bx+ZpzLav3TQZjBzubWtdXFI/Bd6kiDsHtdl6KuX9y+fS5ybnpS52l0ryQSedVpuWEpl3p7EYiOk5EL9QigC8QmQ51Pl8Mr3ujs97oF6uQ7J0vJmHdSoXM6hof+56Ijmrx5N9L5KpS7AyCR4loJzMsNSAY25+Kbh3U3GoR2tH/PJbKpy/UWqJ7kYhQA3zcSmhZYsuBE9/Jq+fKld4oiOx46stQrXEUHPbM9dcNU/lruUIb/kiLJ2e8yOeZmBmpkZ4Ort33xGWnok4zLMWTwPtcC57ImCGFmACvLR4W2ovtPu1Yv8F8z9VD4hRa6rWWmNcDqbl7LlgvFxT70rrdagXXcE8VKVKxKcEFZAUfKGOFr7G2wTVTzXxCNilStduixZMYjqdwnB0/ETXvfzGTPn5CkDrF20qHyjqPo2JIZm4PpsRF07HO2yiBMmLcssHRI2DVRDxm8lVSrJ8TpFpFK7gbgAONBsJbmKYK2Zsa19bGR5YY2fwRiGPJH2xUQDkxTg5a28BPx7R4cqPqd65UkdiAw7EyrIjGaFFrzKwjul2J9ynfgzZBmWmvABH9D86mC6MyiGtyAAAAAElFTkSuQmCC\",\n" +
            "             \"width\": $width,\n" +
            "             \"height\": $height,\n" +
            "             \"xoffset\": 0,\n" +
            "             \"angle\": 0,\n" +
            "             \"yoffset\": $yOffset,\n" +
            "             \"contentType\": \"image/png\",\n" +
            "             \"type\": \"esriPMS\"\n" +
            "           },\n" +
            "           \"value\": \"IP\"\n" +
            "         },\n" +
            "         {\n" +
            "           \"label\": \"In Progress\",\n" +
            "           \"symbol\": {\n" +
            "             \"imageData\": \"iVBORw0KGgoAAAANSUhEUgAAADYAAABECAYAAADKr8YXAAAACXBIWXMAAAC/AAAAvwFipAVzAAAGxklEQVRogdVbX2xTVRj/2nVrt9J10JlrmPwRAoPFIJBA5KFxAvHVjhh90o0HjQk+8GIiidFo1D34QqImRkkY+mYMYHwzgMM9YCABXUhFCehkI1TXbZfS9XZrV/M7O6e5u7236709Z5Rf0uT+Offc73e/c77vfN/56iuVSmSH1EhPLxENEFGCiKK2jR4edCI6i58WT561k6KCWGqkZycRDRHR0w1Gxgm/QQFaPPmr+eISYqmRHmjopDj3B9r1kHbICMZ6tZWWthry6eGUkTodWijcN4+kw1o8OSROysTMpHz+FiOy+Z1S6+MvtjYOnUrk7n2Xy9z60FdamAvxm2VyjBgfftdwoSm4diq2+8waXyDSOAyqoFTIUPpq31Qxf3cNb7ULw9LPTxZZ+luMR4kUAFmZzP4Wg19a5HLv5+2wemdw0r7lg5zd8MulzlA+fZ59nYcJkAjGDlCr1lchBYbl/ZvvCtn7QAwM+2EoHtv3yxKzDiJTo69SIfvHQyVkRSDcTWt2fE3WkfXfpWd0blBO+bmfIlg/aweNSAqATJDNChOHhF84X6tJx/BrRFICkA0ymmHiEPU7PYg51eioJmPA6YYsQ4F5EO5aOmyMyfNUyN6ou+9qMjoSqxeB8DYq5icYqfD6IxW9PcjeYG1kEFwxYpFNx6it6xU2D+x8YkjrY7+m4FqanfiGMrcHpcsgnVhHz2cUjO1f7DzcbdsGhATwAZpCXTSTfFOqHI7GwysWCvdld+kJUolh2IViB1w/1xLdw+abTEglhrnlZZ2JZyKbjzUeMQjWEt1LrVrCcx/QGtaBshbgUog1h7fT6h1DNbSsjo6eT1lfMiDdeDQKpJj7+ezvND06IIUS+pIBKcSwtJnTL7NjxEpNobXLPmNG0bhbsaCtF9IddEhLMEPgBnP6FenEpM+xwgP3az8Vkbl8Yh4WtWIYy4R0Ykb6nOtnVMR+0olhWOVStllnW6Bt0ZiQLYYaP4YwpJa0Aj6CipCFVBGDwAhDqpEr5u/S1Gi/spSesggawyt9tY/5Nesa0EidlW7erVBGTAAEVJOwgxJii3HZQWqO7mHRsdVhwyFDo/P6FWZFVQxHJcScEjgCjGh0DwtzQnqCpkf7pcsgxXhAK8h1ICarB6s2HGF9yUDdxGAcYrtOlxM49aA5upf1Zbfp4BZ1EYMA7Vs/khb1Ep+f6BNphnrgmZggpQpIy7V1VW481ApPxJBRUklKILLpbc/z1hOxaLf9MiiwahsTxB+s3QD4A+3sGfZcoL3ifnv3x56GumtzjyHolOHFF3YtQLi7aiIIWWO4jwdjn7vr160gCPvhUO2+IlbqC/kJZt1qjaKxZjT4ykTk883w6rxdE8OXww/rPzaEOvaWNYg1IILGVRuodmLGRFkb+CAghsXz3Mxl1pfXWM2R2HLjGi8UL0Vb5ANFhgnJGSetWmFOJWRuDbKtp1q1VK1/R2LQSD59oaYXmLNUZLPwtVo2p1SA27RCsMo+AaziGA6Mf3+YNN+oZiTcAkTMPxmAbNYVionDGIgNs4uTPzZZ34eSA1nkZEKUQ1hh4jCMOg+U7/2Es8iTbxltTxwOWR94FApYZsdPGpm/PhGyPydqqaC1Z8kXmI3t+rZN9l6VamBupq+9NEulQhsRXdTiyV6x8hhgxY2lQtvUtZdzqja8VQCyQmZOSudclpT1lWuqoLlw18B8eN1r0UYtGMO0yN75Ss9ODDVzUkCfqDi1FmImePUYq9bx+ZpzLav3TQZjBzubWtdXFI/Bd6kiDsHtdl6KuX9y+fS5ybnpS52l0ryQSedVpuWEpl3p7EYiOk5EL9QigC8QmQ51Pl8Mr3ujs97oF6uQ7J0vJmHdSoXM6hof+56Ijmrx5N9L5KpS7AyCR4loJzMsNSAY25+Kbh3U3GoR2tH/PJbKpy/UWqJ7kYhQA3zcSmhZYsuBE9/Jq+fKld4oiOx46stQrXEUHPbM9dcNU/lruUIb/kiLJ2e8yOeZmBmpkZ4Ort33xGWnok4zLMWTwPtcC57ImCGFmACvLR4W2ovtPu1Yv8F8z9VD4hRa6rWWmNcDqbl7LlgvFxT70rrdagXXcE8VKVKxKcEFZAUfKGOFr7G2wTVTzXxCNilStduixZMYjqdwnB0/ETXvfzGTPn5CkDrF20qHyjqPo2JIZm4PpsRF07HO2yiBMmLcssHRI2DVRDxm8lVSrJ8TpFpFK7gbgAONBsJbmKYK2Zsa19bGR5YY2fwRiGPJH2xUQDkxTg5a28BPx7R4cqPqd65UkdiAw7EyrIjGaFFrzKwjul2J9ynfgzZBmWmvABH9D86mC6MyiGtyAAAAAElFTkSuQmCC\",\n" +
            "             \"width\": $width,\n" +
            "             \"height\": $height,\n" +
            "             \"xoffset\": 0,\n" +
            "             \"angle\": 0,\n" +
            "             \"yoffset\": $yOffset,\n" +
            "             \"contentType\": \"image/png\",\n" +
            "             \"type\": \"esriPMS\"\n" +
            "           },\n" +
            "           \"value\": \"PROGRESS\"\n" +
            "         },\n" +
            "{\n" +
            "           \"label\": \"In Progress\",\n" +
            "           \"symbol\": {\n" +
            "             \"imageData\": \"iVBORw0KGgoAAAANSUhEUgAAADYAAABECAYAAADKr8YXAAAACXBIWXMAAAC/AAAAvwFipAVzAAAGxklEQVRogdVbX2xTVRj/2nVrt9J10JlrmPwRAoPFIJBA5KFxAvHVjhh90o0HjQk+8GIiidFo1D34QqImRkkY+mYMYHwzgMM9YCABXUhFCehkI1TXbZfS9XZrV/M7O6e5u7236709Z5Rf0uT+Offc73e/c77vfN/56iuVSmSH1EhPLxENEFGCiKK2jR4edCI6i58WT561k6KCWGqkZycRDRHR0w1Gxgm/QQFaPPmr+eISYqmRHmjopDj3B9r1kHbICMZ6tZWWthry6eGUkTodWijcN4+kw1o8OSROysTMpHz+FiOy+Z1S6+MvtjYOnUrk7n2Xy9z60FdamAvxm2VyjBgfftdwoSm4diq2+8waXyDSOAyqoFTIUPpq31Qxf3cNb7ULw9LPTxZZ+luMR4kUAFmZzP4Wg19a5HLv5+2wemdw0r7lg5zd8MulzlA+fZ59nYcJkAjGDlCr1lchBYbl/ZvvCtn7QAwM+2EoHtv3yxKzDiJTo69SIfvHQyVkRSDcTWt2fE3WkfXfpWd0blBO+bmfIlg/aweNSAqATJDNChOHhF84X6tJx/BrRFICkA0ymmHiEPU7PYg51eioJmPA6YYsQ4F5EO5aOmyMyfNUyN6ou+9qMjoSqxeB8DYq5icYqfD6IxW9PcjeYG1kEFwxYpFNx6it6xU2D+x8YkjrY7+m4FqanfiGMrcHpcsgnVhHz2cUjO1f7DzcbdsGhATwAZpCXTSTfFOqHI7GwysWCvdld+kJUolh2IViB1w/1xLdw+abTEglhrnlZZ2JZyKbjzUeMQjWEt1LrVrCcx/QGtaBshbgUog1h7fT6h1DNbSsjo6eT1lfMiDdeDQKpJj7+ezvND06IIUS+pIBKcSwtJnTL7NjxEpNobXLPmNG0bhbsaCtF9IddEhLMEPgBnP6FenEpM+xwgP3az8Vkbl8Yh4WtWIYy4R0Ykb6nOtnVMR+0olhWOVStllnW6Bt0ZiQLYYaP4YwpJa0Aj6CipCFVBGDwAhDqpEr5u/S1Gi/spSesggawyt9tY/5Nesa0EidlW7erVBGTAAEVJOwgxJii3HZQWqO7mHRsdVhwyFDo/P6FWZFVQxHJcScEjgCjGh0DwtzQnqCpkf7pcsgxXhAK8h1ICarB6s2HGF9yUDdxGAcYrtOlxM49aA5upf1Zbfp4BZ1EYMA7Vs/khb1Ep+f6BNphnrgmZggpQpIy7V1VW481ApPxJBRUklKILLpbc/z1hOxaLf9MiiwahsTxB+s3QD4A+3sGfZcoL3ifnv3x56GumtzjyHolOHFF3YtQLi7aiIIWWO4jwdjn7vr160gCPvhUO2+IlbqC/kJZt1qjaKxZjT4ykTk883w6rxdE8OXww/rPzaEOvaWNYg1IILGVRuodmLGRFkb+CAghsXz3Mxl1pfXWM2R2HLjGi8UL0Vb5ANFhgnJGSetWmFOJWRuDbKtp1q1VK1/R2LQSD59oaYXmLNUZLPwtVo2p1SA27RCsMo+AaziGA6Mf3+YNN+oZiTcAkTMPxmAbNYVionDGIgNs4uTPzZZ34eSA1nkZEKUQ1hh4jCMOg+U7/2Es8iTbxltTxwOWR94FApYZsdPGpm/PhGyPydqqaC1Z8kXmI3t+rZN9l6VamBupq+9NEulQhsRXdTiyV6x8hhgxY2lQtvUtZdzqja8VQCyQmZOSudclpT1lWuqoLlw18B8eN1r0UYtGMO0yN75Ss9ODDVzUkCfqDi1FmImePUYq9bx+ZpzLav3TQZjBzubWtdXFI/Bd6kiDsHtdl6KuX9y+fS5ybnpS52l0ryQSedVpuWEpl3p7EYiOk5EL9QigC8QmQ51Pl8Mr3ujs97oF6uQ7J0vJmHdSoXM6hof+56Ijmrx5N9L5KpS7AyCR4loJzMsNSAY25+Kbh3U3GoR2tH/PJbKpy/UWqJ7kYhQA3zcSmhZYsuBE9/Jq+fKld4oiOx46stQrXEUHPbM9dcNU/lruUIb/kiLJ2e8yOeZmBmpkZ4Ort33xGWnok4zLMWTwPtcC57ImCGFmACvLR4W2ovtPu1Yv8F8z9VD4hRa6rWWmNcDqbl7LlgvFxT70rrdagXXcE8VKVKxKcEFZAUfKGOFr7G2wTVTzXxCNilStduixZMYjqdwnB0/ETXvfzGTPn5CkDrF20qHyjqPo2JIZm4PpsRF07HO2yiBMmLcssHRI2DVRDxm8lVSrJ8TpFpFK7gbgAONBsJbmKYK2Zsa19bGR5YY2fwRiGPJH2xUQDkxTg5a28BPx7R4cqPqd65UkdiAw7EyrIjGaFFrzKwjul2J9ynfgzZBmWmvABH9D86mC6MyiGtyAAAAAElFTkSuQmCC\",\n" +
            "             \"width\": $width,\n" +
            "             \"height\": $height,\n" +
            "             \"xoffset\": 0,\n" +
            "             \"angle\": 0,\n" +
            "             \"yoffset\": $yOffset,\n" +
            "             \"contentType\": \"image/png\",\n" +
            "             \"type\": \"esriPMS\"\n" +
            "           },\n" +
            "           \"value\": \"IN_PROGRESS\"\n" +
            "         },\n" +
            "{\n" +
            "           \"label\": \"Start\",\n" +
            "           \"symbol\": {\n" +
            "             \"imageData\": \"iVBORw0KGgoAAAANSUhEUgAAADYAAABECAYAAADKr8YXAAAACXBIWXMAAAC/AAAAvwFipAVzAAAGxklEQVRogdVbX2xTVRj/2nVrt9J10JlrmPwRAoPFIJBA5KFxAvHVjhh90o0HjQk+8GIiidFo1D34QqImRkkY+mYMYHwzgMM9YCABXUhFCehkI1TXbZfS9XZrV/M7O6e5u7236709Z5Rf0uT+Offc73e/c77vfN/56iuVSmSH1EhPLxENEFGCiKK2jR4edCI6i58WT561k6KCWGqkZycRDRHR0w1Gxgm/QQFaPPmr+eISYqmRHmjopDj3B9r1kHbICMZ6tZWWthry6eGUkTodWijcN4+kw1o8OSROysTMpHz+FiOy+Z1S6+MvtjYOnUrk7n2Xy9z60FdamAvxm2VyjBgfftdwoSm4diq2+8waXyDSOAyqoFTIUPpq31Qxf3cNb7ULw9LPTxZZ+luMR4kUAFmZzP4Wg19a5HLv5+2wemdw0r7lg5zd8MulzlA+fZ59nYcJkAjGDlCr1lchBYbl/ZvvCtn7QAwM+2EoHtv3yxKzDiJTo69SIfvHQyVkRSDcTWt2fE3WkfXfpWd0blBO+bmfIlg/aweNSAqATJDNChOHhF84X6tJx/BrRFICkA0ymmHiEPU7PYg51eioJmPA6YYsQ4F5EO5aOmyMyfNUyN6ou+9qMjoSqxeB8DYq5icYqfD6IxW9PcjeYG1kEFwxYpFNx6it6xU2D+x8YkjrY7+m4FqanfiGMrcHpcsgnVhHz2cUjO1f7DzcbdsGhATwAZpCXTSTfFOqHI7GwysWCvdld+kJUolh2IViB1w/1xLdw+abTEglhrnlZZ2JZyKbjzUeMQjWEt1LrVrCcx/QGtaBshbgUog1h7fT6h1DNbSsjo6eT1lfMiDdeDQKpJj7+ezvND06IIUS+pIBKcSwtJnTL7NjxEpNobXLPmNG0bhbsaCtF9IddEhLMEPgBnP6FenEpM+xwgP3az8Vkbl8Yh4WtWIYy4R0Ykb6nOtnVMR+0olhWOVStllnW6Bt0ZiQLYYaP4YwpJa0Aj6CipCFVBGDwAhDqpEr5u/S1Gi/spSesggawyt9tY/5Nesa0EidlW7erVBGTAAEVJOwgxJii3HZQWqO7mHRsdVhwyFDo/P6FWZFVQxHJcScEjgCjGh0DwtzQnqCpkf7pcsgxXhAK8h1ICarB6s2HGF9yUDdxGAcYrtOlxM49aA5upf1Zbfp4BZ1EYMA7Vs/khb1Ep+f6BNphnrgmZggpQpIy7V1VW481ApPxJBRUklKILLpbc/z1hOxaLf9MiiwahsTxB+s3QD4A+3sGfZcoL3ifnv3x56GumtzjyHolOHFF3YtQLi7aiIIWWO4jwdjn7vr160gCPvhUO2+IlbqC/kJZt1qjaKxZjT4ykTk883w6rxdE8OXww/rPzaEOvaWNYg1IILGVRuodmLGRFkb+CAghsXz3Mxl1pfXWM2R2HLjGi8UL0Vb5ANFhgnJGSetWmFOJWRuDbKtp1q1VK1/R2LQSD59oaYXmLNUZLPwtVo2p1SA27RCsMo+AaziGA6Mf3+YNN+oZiTcAkTMPxmAbNYVionDGIgNs4uTPzZZ34eSA1nkZEKUQ1hh4jCMOg+U7/2Es8iTbxltTxwOWR94FApYZsdPGpm/PhGyPydqqaC1Z8kXmI3t+rZN9l6VamBupq+9NEulQhsRXdTiyV6x8hhgxY2lQtvUtZdzqja8VQCyQmZOSudclpT1lWuqoLlw18B8eN1r0UYtGMO0yN75Ss9ODDVzUkCfqDi1FmImePUYq9bx+ZpzLav3TQZjBzubWtdXFI/Bd6kiDsHtdl6KuX9y+fS5ybnpS52l0ryQSedVpuWEpl3p7EYiOk5EL9QigC8QmQ51Pl8Mr3ujs97oF6uQ7J0vJmHdSoXM6hof+56Ijmrx5N9L5KpS7AyCR4loJzMsNSAY25+Kbh3U3GoR2tH/PJbKpy/UWqJ7kYhQA3zcSmhZYsuBE9/Jq+fKld4oiOx46stQrXEUHPbM9dcNU/lruUIb/kiLJ2e8yOeZmBmpkZ4Ort33xGWnok4zLMWTwPtcC57ImCGFmACvLR4W2ovtPu1Yv8F8z9VD4hRa6rWWmNcDqbl7LlgvFxT70rrdagXXcE8VKVKxKcEFZAUfKGOFr7G2wTVTzXxCNilStduixZMYjqdwnB0/ETXvfzGTPn5CkDrF20qHyjqPo2JIZm4PpsRF07HO2yiBMmLcssHRI2DVRDxm8lVSrJ8TpFpFK7gbgAONBsJbmKYK2Zsa19bGR5YY2fwRiGPJH2xUQDkxTg5a28BPx7R4cqPqd65UkdiAw7EyrIjGaFFrzKwjul2J9ynfgzZBmWmvABH9D86mC6MyiGtyAAAAAElFTkSuQmCC\",\n" +
            "             \"width\": $width,\n" +
            "             \"height\": $height,\n" +
            "             \"xoffset\": 0,\n" +
            "             \"angle\": 0,\n" +
            "             \"yoffset\": $yOffset,\n" +
            "             \"contentType\": \"image/png\",\n" +
            "             \"type\": \"esriPMS\"\n" +
            "           },\n" +
            "           \"value\": \"START\"\n" +
            "         },\n" +
            "{\n" +
            "           \"label\": \"Start\",\n" +
            "           \"symbol\": {\n" +
            "             \"imageData\": \"iVBORw0KGgoAAAANSUhEUgAAADYAAABECAYAAADKr8YXAAAACXBIWXMAAAC/AAAAvwFipAVzAAAGxklEQVRogdVbX2xTVRj/2nVrt9J10JlrmPwRAoPFIJBA5KFxAvHVjhh90o0HjQk+8GIiidFo1D34QqImRkkY+mYMYHwzgMM9YCABXUhFCehkI1TXbZfS9XZrV/M7O6e5u7236709Z5Rf0uT+Offc73e/c77vfN/56iuVSmSH1EhPLxENEFGCiKK2jR4edCI6i58WT561k6KCWGqkZycRDRHR0w1Gxgm/QQFaPPmr+eISYqmRHmjopDj3B9r1kHbICMZ6tZWWthry6eGUkTodWijcN4+kw1o8OSROysTMpHz+FiOy+Z1S6+MvtjYOnUrk7n2Xy9z60FdamAvxm2VyjBgfftdwoSm4diq2+8waXyDSOAyqoFTIUPpq31Qxf3cNb7ULw9LPTxZZ+luMR4kUAFmZzP4Wg19a5HLv5+2wemdw0r7lg5zd8MulzlA+fZ59nYcJkAjGDlCr1lchBYbl/ZvvCtn7QAwM+2EoHtv3yxKzDiJTo69SIfvHQyVkRSDcTWt2fE3WkfXfpWd0blBO+bmfIlg/aweNSAqATJDNChOHhF84X6tJx/BrRFICkA0ymmHiEPU7PYg51eioJmPA6YYsQ4F5EO5aOmyMyfNUyN6ou+9qMjoSqxeB8DYq5icYqfD6IxW9PcjeYG1kEFwxYpFNx6it6xU2D+x8YkjrY7+m4FqanfiGMrcHpcsgnVhHz2cUjO1f7DzcbdsGhATwAZpCXTSTfFOqHI7GwysWCvdld+kJUolh2IViB1w/1xLdw+abTEglhrnlZZ2JZyKbjzUeMQjWEt1LrVrCcx/QGtaBshbgUog1h7fT6h1DNbSsjo6eT1lfMiDdeDQKpJj7+ezvND06IIUS+pIBKcSwtJnTL7NjxEpNobXLPmNG0bhbsaCtF9IddEhLMEPgBnP6FenEpM+xwgP3az8Vkbl8Yh4WtWIYy4R0Ykb6nOtnVMR+0olhWOVStllnW6Bt0ZiQLYYaP4YwpJa0Aj6CipCFVBGDwAhDqpEr5u/S1Gi/spSesggawyt9tY/5Nesa0EidlW7erVBGTAAEVJOwgxJii3HZQWqO7mHRsdVhwyFDo/P6FWZFVQxHJcScEjgCjGh0DwtzQnqCpkf7pcsgxXhAK8h1ICarB6s2HGF9yUDdxGAcYrtOlxM49aA5upf1Zbfp4BZ1EYMA7Vs/khb1Ep+f6BNphnrgmZggpQpIy7V1VW481ApPxJBRUklKILLpbc/z1hOxaLf9MiiwahsTxB+s3QD4A+3sGfZcoL3ifnv3x56GumtzjyHolOHFF3YtQLi7aiIIWWO4jwdjn7vr160gCPvhUO2+IlbqC/kJZt1qjaKxZjT4ykTk883w6rxdE8OXww/rPzaEOvaWNYg1IILGVRuodmLGRFkb+CAghsXz3Mxl1pfXWM2R2HLjGi8UL0Vb5ANFhgnJGSetWmFOJWRuDbKtp1q1VK1/R2LQSD59oaYXmLNUZLPwtVo2p1SA27RCsMo+AaziGA6Mf3+YNN+oZiTcAkTMPxmAbNYVionDGIgNs4uTPzZZ34eSA1nkZEKUQ1hh4jCMOg+U7/2Es8iTbxltTxwOWR94FApYZsdPGpm/PhGyPydqqaC1Z8kXmI3t+rZN9l6VamBupq+9NEulQhsRXdTiyV6x8hhgxY2lQtvUtZdzqja8VQCyQmZOSudclpT1lWuqoLlw18B8eN1r0UYtGMO0yN75Ss9ODDVzUkCfqDi1FmImePUYq9bx+ZpzLav3TQZjBzubWtdXFI/Bd6kiDsHtdl6KuX9y+fS5ybnpS52l0ryQSedVpuWEpl3p7EYiOk5EL9QigC8QmQ51Pl8Mr3ujs97oF6uQ7J0vJmHdSoXM6hof+56Ijmrx5N9L5KpS7AyCR4loJzMsNSAY25+Kbh3U3GoR2tH/PJbKpy/UWqJ7kYhQA3zcSmhZYsuBE9/Jq+fKld4oiOx46stQrXEUHPbM9dcNU/lruUIb/kiLJ2e8yOeZmBmpkZ4Ort33xGWnok4zLMWTwPtcC57ImCGFmACvLR4W2ovtPu1Yv8F8z9VD4hRa6rWWmNcDqbl7LlgvFxT70rrdagXXcE8VKVKxKcEFZAUfKGOFr7G2wTVTzXxCNilStduixZMYjqdwnB0/ETXvfzGTPn5CkDrF20qHyjqPo2JIZm4PpsRF07HO2yiBMmLcssHRI2DVRDxm8lVSrJ8TpFpFK7gbgAONBsJbmKYK2Zsa19bGR5YY2fwRiGPJH2xUQDkxTg5a28BPx7R4cqPqd65UkdiAw7EyrIjGaFFrzKwjul2J9ynfgzZBmWmvABH9D86mC6MyiGtyAAAAAElFTkSuQmCC\",\n" +
            "             \"width\": $width,\n" +
            "             \"height\": $height,\n" +
            "             \"xoffset\": 0,\n" +
            "             \"angle\": 0,\n" +
            "             \"yoffset\": $yOffset,\n" +
            "             \"contentType\": \"image/png\",\n" +
            "             \"type\": \"esriPMS\"\n" +
            "           },\n" +
            "           \"value\": \"STARTED\"\n" +
            "         },\n" +
            "         {\n" +
            "           \"label\": \"Open\",\n" +
            "           \"symbol\": {\n" +
            "             \"imageData\": \"iVBORw0KGgoAAAANSUhEUgAAADYAAABECAYAAADKr8YXAAAACXBIWXMAAAC/AAAAvwFipAVzAAAGxklEQVRogdVbX2xTVRj/2nVrt9J10JlrmPwRAoPFIJBA5KFxAvHVjhh90o0HjQk+8GIiidFo1D34QqImRkkY+mYMYHwzgMM9YCABXUhFCehkI1TXbZfS9XZrV/M7O6e5u7236709Z5Rf0uT+Offc73e/c77vfN/56iuVSmSH1EhPLxENEFGCiKK2jR4edCI6i58WT561k6KCWGqkZycRDRHR0w1Gxgm/QQFaPPmr+eISYqmRHmjopDj3B9r1kHbICMZ6tZWWthry6eGUkTodWijcN4+kw1o8OSROysTMpHz+FiOy+Z1S6+MvtjYOnUrk7n2Xy9z60FdamAvxm2VyjBgfftdwoSm4diq2+8waXyDSOAyqoFTIUPpq31Qxf3cNb7ULw9LPTxZZ+luMR4kUAFmZzP4Wg19a5HLv5+2wemdw0r7lg5zd8MulzlA+fZ59nYcJkAjGDlCr1lchBYbl/ZvvCtn7QAwM+2EoHtv3yxKzDiJTo69SIfvHQyVkRSDcTWt2fE3WkfXfpWd0blBO+bmfIlg/aweNSAqATJDNChOHhF84X6tJx/BrRFICkA0ymmHiEPU7PYg51eioJmPA6YYsQ4F5EO5aOmyMyfNUyN6ou+9qMjoSqxeB8DYq5icYqfD6IxW9PcjeYG1kEFwxYpFNx6it6xU2D+x8YkjrY7+m4FqanfiGMrcHpcsgnVhHz2cUjO1f7DzcbdsGhATwAZpCXTSTfFOqHI7GwysWCvdld+kJUolh2IViB1w/1xLdw+abTEglhrnlZZ2JZyKbjzUeMQjWEt1LrVrCcx/QGtaBshbgUog1h7fT6h1DNbSsjo6eT1lfMiDdeDQKpJj7+ezvND06IIUS+pIBKcSwtJnTL7NjxEpNobXLPmNG0bhbsaCtF9IddEhLMEPgBnP6FenEpM+xwgP3az8Vkbl8Yh4WtWIYy4R0Ykb6nOtnVMR+0olhWOVStllnW6Bt0ZiQLYYaP4YwpJa0Aj6CipCFVBGDwAhDqpEr5u/S1Gi/spSesggawyt9tY/5Nesa0EidlW7erVBGTAAEVJOwgxJii3HZQWqO7mHRsdVhwyFDo/P6FWZFVQxHJcScEjgCjGh0DwtzQnqCpkf7pcsgxXhAK8h1ICarB6s2HGF9yUDdxGAcYrtOlxM49aA5upf1Zbfp4BZ1EYMA7Vs/khb1Ep+f6BNphnrgmZggpQpIy7V1VW481ApPxJBRUklKILLpbc/z1hOxaLf9MiiwahsTxB+s3QD4A+3sGfZcoL3ifnv3x56GumtzjyHolOHFF3YtQLi7aiIIWWO4jwdjn7vr160gCPvhUO2+IlbqC/kJZt1qjaKxZjT4ykTk883w6rxdE8OXww/rPzaEOvaWNYg1IILGVRuodmLGRFkb+CAghsXz3Mxl1pfXWM2R2HLjGi8UL0Vb5ANFhgnJGSetWmFOJWRuDbKtp1q1VK1/R2LQSD59oaYXmLNUZLPwtVo2p1SA27RCsMo+AaziGA6Mf3+YNN+oZiTcAkTMPxmAbNYVionDGIgNs4uTPzZZ34eSA1nkZEKUQ1hh4jCMOg+U7/2Es8iTbxltTxwOWR94FApYZsdPGpm/PhGyPydqqaC1Z8kXmI3t+rZN9l6VamBupq+9NEulQhsRXdTiyV6x8hhgxY2lQtvUtZdzqja8VQCyQmZOSudclpT1lWuqoLlw18B8eN1r0UYtGMO0yN75Ss9ODDVzUkCfqDi1FmImePUYq9bx+ZpzLav3TQZjBzubWtdXFI/Bd6kiDsHtdl6KuX9y+fS5ybnpS52l0ryQSedVpuWEpl3p7EYiOk5EL9QigC8QmQ51Pl8Mr3ujs97oF6uQ7J0vJmHdSoXM6hof+56Ijmrx5N9L5KpS7AyCR4loJzMsNSAY25+Kbh3U3GoR2tH/PJbKpy/UWqJ7kYhQA3zcSmhZYsuBE9/Jq+fKld4oiOx46stQrXEUHPbM9dcNU/lruUIb/kiLJ2e8yOeZmBmpkZ4Ort33xGWnok4zLMWTwPtcC57ImCGFmACvLR4W2ovtPu1Yv8F8z9VD4hRa6rWWmNcDqbl7LlgvFxT70rrdagXXcE8VKVKxKcEFZAUfKGOFr7G2wTVTzXxCNilStduixZMYjqdwnB0/ETXvfzGTPn5CkDrF20qHyjqPo2JIZm4PpsRF07HO2yiBMmLcssHRI2DVRDxm8lVSrJ8TpFpFK7gbgAONBsJbmKYK2Zsa19bGR5YY2fwRiGPJH2xUQDkxTg5a28BPx7R4cqPqd65UkdiAw7EyrIjGaFFrzKwjul2J9ynfgzZBmWmvABH9D86mC6MyiGtyAAAAAElFTkSuQmCC\",\n" +
            "             \"width\": $width,\n" +
            "             \"height\": $height,\n" +
            "             \"xoffset\": 0,\n" +
            "             \"angle\": 0,\n" +
            "             \"yoffset\": $yOffset,\n" +
            "             \"contentType\": \"image/png\",\n" +
            "             \"type\": \"esriPMS\"\n" +
            "           },\n" +
            "           \"value\": \"OPEN\"\n" +
            "         }\n" +
            "       ],\n" +
            "       \"defaultLabel\": \"<all other values>\",\n" +
            "       \"defaultSymbol\": {\n" +
            "        \"imageData\": \"iVBORw0KGgoAAAANSUhEUgAAADYAAABECAYAAADKr8YXAAAACXBIWXMAAAC/AAAAvwFipAVzAAAGxklEQVRogdVbX2xTVRj/2nVrt9J10JlrmPwRAoPFIJBA5KFxAvHVjhh90o0HjQk+8GIiidFo1D34QqImRkkY+mYMYHwzgMM9YCABXUhFCehkI1TXbZfS9XZrV/M7O6e5u7236709Z5Rf0uT+Offc73e/c77vfN/56iuVSmSH1EhPLxENEFGCiKK2jR4edCI6i58WT561k6KCWGqkZycRDRHR0w1Gxgm/QQFaPPmr+eISYqmRHmjopDj3B9r1kHbICMZ6tZWWthry6eGUkTodWijcN4+kw1o8OSROysTMpHz+FiOy+Z1S6+MvtjYOnUrk7n2Xy9z60FdamAvxm2VyjBgfftdwoSm4diq2+8waXyDSOAyqoFTIUPpq31Qxf3cNb7ULw9LPTxZZ+luMR4kUAFmZzP4Wg19a5HLv5+2wemdw0r7lg5zd8MulzlA+fZ59nYcJkAjGDlCr1lchBYbl/ZvvCtn7QAwM+2EoHtv3yxKzDiJTo69SIfvHQyVkRSDcTWt2fE3WkfXfpWd0blBO+bmfIlg/aweNSAqATJDNChOHhF84X6tJx/BrRFICkA0ymmHiEPU7PYg51eioJmPA6YYsQ4F5EO5aOmyMyfNUyN6ou+9qMjoSqxeB8DYq5icYqfD6IxW9PcjeYG1kEFwxYpFNx6it6xU2D+x8YkjrY7+m4FqanfiGMrcHpcsgnVhHz2cUjO1f7DzcbdsGhATwAZpCXTSTfFOqHI7GwysWCvdld+kJUolh2IViB1w/1xLdw+abTEglhrnlZZ2JZyKbjzUeMQjWEt1LrVrCcx/QGtaBshbgUog1h7fT6h1DNbSsjo6eT1lfMiDdeDQKpJj7+ezvND06IIUS+pIBKcSwtJnTL7NjxEpNobXLPmNG0bhbsaCtF9IddEhLMEPgBnP6FenEpM+xwgP3az8Vkbl8Yh4WtWIYy4R0Ykb6nOtnVMR+0olhWOVStllnW6Bt0ZiQLYYaP4YwpJa0Aj6CipCFVBGDwAhDqpEr5u/S1Gi/spSesggawyt9tY/5Nesa0EidlW7erVBGTAAEVJOwgxJii3HZQWqO7mHRsdVhwyFDo/P6FWZFVQxHJcScEjgCjGh0DwtzQnqCpkf7pcsgxXhAK8h1ICarB6s2HGF9yUDdxGAcYrtOlxM49aA5upf1Zbfp4BZ1EYMA7Vs/khb1Ep+f6BNphnrgmZggpQpIy7V1VW481ApPxJBRUklKILLpbc/z1hOxaLf9MiiwahsTxB+s3QD4A+3sGfZcoL3ifnv3x56GumtzjyHolOHFF3YtQLi7aiIIWWO4jwdjn7vr160gCPvhUO2+IlbqC/kJZt1qjaKxZjT4ykTk883w6rxdE8OXww/rPzaEOvaWNYg1IILGVRuodmLGRFkb+CAghsXz3Mxl1pfXWM2R2HLjGi8UL0Vb5ANFhgnJGSetWmFOJWRuDbKtp1q1VK1/R2LQSD59oaYXmLNUZLPwtVo2p1SA27RCsMo+AaziGA6Mf3+YNN+oZiTcAkTMPxmAbNYVionDGIgNs4uTPzZZ34eSA1nkZEKUQ1hh4jCMOg+U7/2Es8iTbxltTxwOWR94FApYZsdPGpm/PhGyPydqqaC1Z8kXmI3t+rZN9l6VamBupq+9NEulQhsRXdTiyV6x8hhgxY2lQtvUtZdzqja8VQCyQmZOSudclpT1lWuqoLlw18B8eN1r0UYtGMO0yN75Ss9ODDVzUkCfqDi1FmImePUYq9bx+ZpzLav3TQZjBzubWtdXFI/Bd6kiDsHtdl6KuX9y+fS5ybnpS52l0ryQSedVpuWEpl3p7EYiOk5EL9QigC8QmQ51Pl8Mr3ujs97oF6uQ7J0vJmHdSoXM6hof+56Ijmrx5N9L5KpS7AyCR4loJzMsNSAY25+Kbh3U3GoR2tH/PJbKpy/UWqJ7kYhQA3zcSmhZYsuBE9/Jq+fKld4oiOx46stQrXEUHPbM9dcNU/lruUIb/kiLJ2e8yOeZmBmpkZ4Ort33xGWnok4zLMWTwPtcC57ImCGFmACvLR4W2ovtPu1Yv8F8z9VD4hRa6rWWmNcDqbl7LlgvFxT70rrdagXXcE8VKVKxKcEFZAUfKGOFr7G2wTVTzXxCNilStduixZMYjqdwnB0/ETXvfzGTPn5CkDrF20qHyjqPo2JIZm4PpsRF07HO2yiBMmLcssHRI2DVRDxm8lVSrJ8TpFpFK7gbgAONBsJbmKYK2Zsa19bGR5YY2fwRiGPJH2xUQDkxTg5a28BPx7R4cqPqd65UkdiAw7EyrIjGaFFrzKwjul2J9ynfgzZBmWmvABH9D86mC6MyiGtyAAAAAElFTkSuQmCC\",\n" +
            "         \"width\": $width,\n" +
            "         \"height\": $height,\n" +
            "         \"xoffset\": 0,\n" +
            "         \"angle\": 0,\n" +
            "         \"yoffset\": $yOffset,\n" +
            "         \"contentType\": \"image/png\",\n" +
            "         \"type\": \"esriPMS\"\n" +
            "       },\n" +
            "       \"field1\": \"status\",\n" +
            "       \"type\": \"uniqueValue\"\n" +
            "     }\n" +
            "   }"
}
