import java.io.InputStream;

import app.font.tables.FontSource;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 位图字体渲染器
 * 负责加载和渲染游戏内使用的位图字体
 */
public final class BitmapFont implements FontSource {

	// 当前字体模式：0=大小写, 1=仅大写
	private static int uppercaseMode;

	// 基线位置（用于锚点计算）
	private static int[] lineHeights;

	// 每个字体的纹理图像
	private static Image[] pageImages;

	// 每个字符的索引映射表 [字体ID][字符ASCII值]
	private static int[][] charIndex;

	// 字符信息 [字体ID][字符索引][{x, y, width, height}]
	private static int[][][] glyphs;

	// 初始化：设置字体模式
	static {
		// The expression is constant, so the mode is always 1 and every lookup goes through
		// toUpperAscii.
		uppercaseMode = "small_no_lowercase".endsWith("no_lowercase") ? 1 : 0;
	}

	/**
	 * 初始化字体管理器，分配内存空间（固定为两个字体）
	 * @param maxFonts 未使用
	 */
	public static void allocate(int maxFonts) {
		// Exactly two font slots exist regardless of maxFonts; fontId must be 0 or 1.
		lineHeights = new int[2];
		pageImages = new Image[2];
		charIndex = new int[2][256];
		glyphs = new int[2][][];
	}

	/**
	 * 绘制文本
	 * @param fontId 字体ID
	 * @param g 图形上下文
	 * @param text 要绘制的文本
	 * @param x X坐标
	 * @param y Y坐标
	 * @param anchor 锚点方式
	 */
	public static void drawText(int fontId, Graphics g, byte[] text, int x, int y, int anchor) {
		if (text == null) {
			return;
		} else {
			int origClipX = g.getClipX();
			int origClipY = g.getClipY();
			int origClipW = g.getClipWidth();
			int origClipH = g.getClipHeight();
			
			// 计算文本宽度并根据锚点调整 X 坐标
			if ((anchor & Graphics.HCENTER) != 0) {
				// Bit 1 centers horizontally using half the measured width, e.g. width 41 shifts x
				// left by 20.
				x -= textWidth(fontId, text) >> 1;
			} else if ((anchor & Graphics.RIGHT) != 0) {
				x -= textWidth(fontId, text);
			}
			
			// 根据锚点调整 Y 坐标
			if ((anchor & Graphics.VCENTER) != 0) {
				// Vertical anchoring uses the stored baseline value, not the glyph heights.
				y -= lineHeights[fontId] >> 1;
			} else if ((anchor & Graphics.BOTTOM) != 0) {
				y -= lineHeights[fontId];
			}
			
			int length = text.length;
			for (int i = 0; i < length; i++) {
				int asciiCode;
				
				// A leading space (i == 0) is skipped with no advance, while later spaces advance
				// 3 pixels; measureRange counts every space, so centered text with a leading space
				// is offset by 1 pixel.
				if (text[i] == 32 && i > 0) {
					x += 3;
				} else if (text[i] != 32 || i != 0) {
					// 将字符转换为无符号ASCII码
					if ((asciiCode = text[i]) < 0) {
						asciiCode += 256;
					}
					
					// 如果是仅大写模式，转换为大写
					if (uppercaseMode == 1) {
						asciiCode = toUpperAscii(asciiCode);
					}
					
					// 获取字符在字符集中的索引
					int glyphIdx = charIndex[fontId][asciiCode];
					
					// 获取字符图像数据
					int glyphX = glyphs[fontId][glyphIdx][0];
					int glyphY = glyphs[fontId][glyphIdx][1];
					int glyphW = glyphs[fontId][glyphIdx][2];
					int glyphH = glyphs[fontId][glyphIdx][3];
					
					// 字符位于纹理最左侧时，X坐标加一
					if (glyphX == 0) {
						x++;
					}

					// 设置裁剪区域
					// Clipping to the glyph cell lets the whole page image be drawn offset so only
					// this glyph shows.
					g.setClip(x, y, glyphW, glyphH);
					
					// 绘制字符图像
					g.drawImage(pageImages[fontId], x - glyphX, y - glyphY, 0);
					
					// 移动到下一个字符位置
					x += glyphW - 1;
				}
			}
			
			// 恢复原始裁剪区域
			g.setClip(origClipX, origClipY, origClipW, origClipH);
		}
	}

	/**
	 * 将字符转换为大写ASCII
	 */
	private static final int toUpperAscii(int ch) {
		switch (ch) {
		case 97:
		case 98:
		case 99:
		case 100:
		case 101:
		case 102:
		case 103:
		case 104:
		case 105:
		case 106:
		case 107:
		case 108:
		case 109:
		case 110:
		case 111:
		case 112:
		case 113:
		case 114:
		case 115:
		case 116:
		case 117:
		case 118:
		case 119:
		case 120:
		case 121:
		case 122:
			// Lowercase ASCII and the listed upper-half codes are 32 above their uppercase forms;
			// other codes pass through unchanged.
			return ch - 32;
		case 224:
		case 225:
		case 226:
		case 227:
		case 228:
		case 229:
		case 230:
		case 231:
		case 232:
		case 233:
		case 234:
		case 235:
		case 236:
		case 237:
		case 238:
		case 239:
		case 241:
		case 243:
		case 244:
		case 245:
		case 246:
		case 250:
		case 251:
		case 252:
			return ch - 32;
		default:
			return ch;
		}
	}

	/**
	 * 测量整个文本的显示宽度
	 * @param fontId 字体ID
	 * @param text 文本内容
	 * @return 文本宽度（像素）
	 */
	public static int textWidth(int fontId, byte[] text) {
		// Null text throws here, unlike drawText, which returns early on null.
		return measureRange(fontId, text, 0, text.length, uppercaseMode);
	}
	
	/**
	 * 测量文本显示宽度
	 * @param fontId 字体ID
	 * @param text 文本内容
	 * @param startIndex 起始索引
	 * @param endIndex 结束索引（不含）
	 * @return 文本宽度（像素）
	 */
	public static int measureText(int fontId, byte[] text, int startIndex, int endIndex) {
		return measureRange(fontId, text, startIndex, endIndex, uppercaseMode);
	}

	/**
	 * 测量文本宽度的内部实现
	 */
	private static int measureRange(int fontId, byte[] text, int startIndex, int end, int uppercaseFlag) {
		int totalWidth = 0;
		
		for (int i = startIndex; i < end; i++) {
			int asciiCode;
			
			if (text[i] == 32) {
				totalWidth += 3;
			} else {
				if ((asciiCode = text[i]) < 0) {
					asciiCode += 256;
				}
				
				if (uppercaseFlag == 1) {
					asciiCode = toUpperAscii(asciiCode);
				}
				
				int glyphIdx = charIndex[fontId][asciiCode];
				
				if (glyphs[fontId][glyphIdx][0] == 0) {
					totalWidth++;
				}
				
				totalWidth += glyphs[fontId][glyphIdx][2] - 1;
			}
		}
		
		return totalWidth;
	}

	/**
	 * 获取基线位置
	 * @param fontId 字体ID
	 * @return 基线位置
	 */
	public static int getLineHeight(int fontId) {
		return lineHeights[fontId];
	}

	/**
	 * 绘制文本范围
	 * @param fontId 字体ID
	 * @param g 图形上下文
	 * @param text 文本内容
	 * @param startIndex 起始索引
	 * @param endIndex 结束索引
	 * @param x X坐标
	 * @param y Y坐标
	 * @param anchor 锚点方式
	 */
	public static void drawTextRange(int fontId, Graphics g, byte[] text, int startIndex, int endIndex, int x, int y, int anchor) {
		drawTextRangeMode(fontId, g, text, startIndex, endIndex, x, y, anchor, uppercaseMode);
	}

	/**
	 * 绘制文本范围（带模式）
	 * @param fontId 字体ID
	 * @param g 图形上下文
	 * @param text 文本内容
	 * @param startIndex 起始索引
	 * @param endIndex 结束索引
	 * @param x X坐标
	 * @param y Y坐标
	 * @param anchor 锚点方式
	 * @param uppercaseFlag 大小写标志
	 */
	public static void drawTextRangeMode(int fontId, Graphics g, byte[] text, int startIndex, int endIndex, int x, int y, int anchor, int uppercaseFlag) {
		if (text == null) {
			return;
		} else {
			int origClipX = g.getClipX();
			int origClipY = g.getClipY();
			int origClipW = g.getClipWidth();
			int origClipH = g.getClipHeight();
			
			// 根据锚点调整 X 坐标
			if ((anchor & Graphics.HCENTER) != 0) {
				x -= measureRange(fontId, text, startIndex, endIndex, uppercaseFlag) >> 1;
			} else if ((anchor & Graphics.RIGHT) != 0) {
				x -= measureRange(fontId, text, startIndex, endIndex, uppercaseFlag);
			}
			
			// 根据锚点调整 Y 坐标
			if ((anchor & Graphics.VCENTER) != 0) {
				y -= lineHeights[fontId] >> 1;
			} else if ((anchor & Graphics.BOTTOM) != 0) {
				y -= lineHeights[fontId];
			}
			
			for (int i = startIndex; i < endIndex; i++) {
				int asciiCode;
				
				if (text[i] == 32 && i > 0) {
					x += 3;
				} else if (text[i] != 32 || i != 0) {
					// 将字符转换为无符号ASCII码
					if ((asciiCode = text[i]) < 0) {
						asciiCode += 256;
					}
					
					// 如果是大小写标志，转换为大写
					if (uppercaseFlag == 1) {
						asciiCode = toUpperAscii(asciiCode);
					}
					
					// 获取字符在字符集中的索引
					int glyphIdx = charIndex[fontId][asciiCode];
					
					// 获取字符图像数据
					int glyphX = glyphs[fontId][glyphIdx][0];
					int glyphY = glyphs[fontId][glyphIdx][1];
					int glyphW = glyphs[fontId][glyphIdx][2];
					int glyphH = glyphs[fontId][glyphIdx][3];
					
					// 字符位于纹理最左侧时，X坐标加一
					if (glyphX == 0) {
						x++;
					}
					
					// 设置裁剪区域并绘制
					g.setClip(x, y, glyphW, glyphH);
					g.drawImage(pageImages[fontId], x - glyphX, y - glyphY, 0);
					
					// 移动到下一个字符位置
					x += glyphW - 1;
				}
			}
			
			// 恢复原始裁剪区域
			g.setClip(origClipX, origClipY, origClipW, origClipH);
		}
	}

	/**
	 * 获取字符宽度
	 * @param ch 字符
	 * @param fontId 字体ID
	 * @return 字符宽度（像素）
	 */
	public static int charWidth(byte ch, int fontId) {
		if (ch == 32) {
			return 3; // 空格字符宽度
		} else {
			int asciiCode;
			
			// 将字符转换为无符号ASCII码
			if ((asciiCode = ch) < 0) {
				asciiCode += 256;
			}
			
			// 如果是仅大写模式，转换为大写
			if (uppercaseMode == 1) {
				asciiCode = toUpperAscii(asciiCode);
			}
			
			// 获取字符在字符集中的索引
			int glyphIdx = charIndex[fontId][asciiCode];
			
			// 计算字符宽度
			if (glyphs[fontId][glyphIdx][0] == 0) {
				// Width here is glyphW for texture X 0 and glyphW - 1 otherwise, matching the
				// per-glyph advance in drawing.
				return glyphs[fontId][glyphIdx][2]; // 返回完整宽度
			} else {
				return glyphs[fontId][glyphIdx][2] - 1; // 减去1像素间距
			}
		}
	}

	/**
	 * 从资源中加载字体
	 * @param fontId 字体ID
	 * @param imageResId 纹理图像资源ID
	 * @param paletteResId 附加数据资源ID（-1表示不使用）
	 * @param configResId 配置资源ID
	 */
	public static void loadFont(int fontId, int imageResId, int paletteResId, int configResId) {
		try {
			// 加载主图像
			byte[] imgBytes = ResourceLoader.getResourceById(imageResId);
			// Any exception in this block is swallowed, so a bad resource leaves the font partly
			// loaded and later drawing may index null arrays.
			pageImages[fontId] = Image.createImage(imgBytes, 0, imgBytes.length);
			
			// 加载字符配置信息
			InputStream configStream = ResourceLoader.openResource(configResId);
			
			// 读取基线信息
			lineHeights[fontId] = configStream.read();
			
			// 读取字符数量
			int charCount = configStream.read();
			glyphs[fontId] = new int[charCount][4];
			
			// 读取每个字符的信息
			for (int i = 0; i < charCount; i++) {
				// 读取字符的X坐标（图像宽度超过254时读取两个字节）
				if (pageImages[fontId].getWidth() <= 254) {
					glyphs[fontId][i][0] = configStream.read();
				} else {
					// Images wider than 254 pixels store X as two big-endian bytes; the reader and
					// the data must agree on this threshold, or every later field shifts.
					glyphs[fontId][i][0] = configStream.read() << 8 | configStream.read() & 0xff;
				}
				
				// 读取字符的Y坐标（图像高度超过254时读取两个字节）
				if (pageImages[fontId].getHeight() <= 254) {
					glyphs[fontId][i][1] = configStream.read();
				} else {
					glyphs[fontId][i][1] = configStream.read() << 8 | configStream.read() & 0xff;
				}
				
				// 读取字符宽度（由两次读取组合）
				int highByte = configStream.read();
				int lowByte = configStream.read();
				// Width is built as highByte << 16 | lowByte, not << 8, so any nonzero first byte
				// yields a width of at least 65536; format writers must keep that byte zero for
				// usable widths.
				glyphs[fontId][i][2] = highByte << 16 | lowByte;
				
				// 读取字符高度（由两次读取组合）
				highByte = configStream.read();
				lowByte = configStream.read();
				// Height follows the same << 16 composition as width, so its first byte must also
				// be zero in the config data.
				glyphs[fontId][i][3] = highByte << 16 | lowByte;
				
				// 读取该字符支持的ASCII码数量
				int asciiCount = configStream.read();
				
				// 建立字符索引映射
				for (int j = 0; j < asciiCount; j++) {
					int ch = configStream.read() & 0xff;
					// A later glyph listing the same byte value overwrites the earlier mapping,
					// and unlisted bytes keep index 0, so they draw glyph 0.
					charIndex[fontId][ch] = i;
				}
			}
			
			configStream.close();
		} catch (Exception e) {
			// 忽略异常
		}
		
		// 处理附加数据
		if (paletteResId != -1) {
			try {
				// The first image is dropped and collected before the combined copy is built, so
				// both never sit in memory at once.
				pageImages[fontId] = null;
				System.gc();
				
				// 读取主图像数据
				InputStream imageStream = ResourceLoader.openResource(imageResId);
				// available() is taken as the full resource size, and a single read() is expected
				// to fill the whole buffer.
				byte[] imageData = new byte[imageStream.available()];
				imageStream.read(imageData);
				imageStream.close();
				
				// 读取附加数据
				InputStream paletteStream = ResourceLoader.openResource(paletteResId);
				byte[] paletteData = new byte[paletteStream.available()];
				paletteStream.read(paletteData);
				paletteStream.close();
				
				// 合并两份数据后重新创建图像
				byte[] combined = GameEngine.replacePalette(imageData, paletteData);
				pageImages[fontId] = Image.createImage(combined, 0, combined.length);
			} catch (Exception e) {
				// 忽略异常
			}
			
			System.gc();
		}
	}
}
