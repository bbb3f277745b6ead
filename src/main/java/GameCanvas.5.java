import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   private String[] labels = null;
   private boolean musicOn;
   public int currentLevel;
   static int selectedIndex = -1;
   private iApp app;
   private Thread gameThread;
   static boolean backKey = false;
   static boolean debugMode = false;
   static boolean key3Held = false;
   private int spriteCount;
   private static int eventCount;
   private Sprite player2;
   private Sprite[] sprites;
   private Effect2[] effects2;
   public static Font font;
   static int coins = 0;
   private Sprite battleSprite;
   private String[] currentAnims;
   private boolean bonusOn;
   private Effect battle;
   private int mapLeft;
   private int currentNode;
   private int scrollX;
   private int offsetY;
   private Image cursorImage;
   private int cursorIndex;
   private Image background2;
   private Image backgroundTile;
   private Graphics bufferGraphics;
   private Graphics bufferGraphics2;
   private int hitHeight;
   private int animFrame;
   private int cellW;
   private int cellH;
   private byte[][][] layers;
   private byte[][][] altLayers;
   private int[][] collisionMap;
   private int tileSize;
   private boolean fadeOut;
   private int tileCols;
   private int tileRows;
   private int extraA;
   private int extraB;
   private boolean actionPending;
   private int choiceA;
   private int choiceB;
   private boolean flagE;
   private int eventIndex;
   private boolean animating2;
   private final String[] characterNames;
   Role[] effects;

   private void paintWorld(Graphics g) {
      if(this.fadeOut) {
         // full redraw of every tile layer into the buffer
         for(int layer = 0; layer < this.cursorIndex; ++layer) {
            // scrollX and offsetY are the negated camera position, so this is the tile column at
            // the left screen edge. Example: scrollX -70 and tileSize 16 give column 4.
            int firstCol = -this.scrollX / this.tileSize;
            int firstRow = -this.offsetY / this.tileSize;
            // One extra column and row cover the partly visible tiles at the edges.
            int endCol = firstCol + this.tileCols + 1;
            int endRow = firstRow + this.tileRows + 1;
            int tilesPerRow = this.cursorImage.getWidth() / this.tileSize;

            for(int row = firstRow; row < endRow; ++row) {
               int drawY = (row - firstRow) * this.tileSize;
               if(row >= 0 && row < this.animFrame) {
                  for(int col = firstCol; col < endCol; ++col) {
                     if(col >= 0 && col < this.hitHeight) {
                        int drawX = (col - firstCol) * this.tileSize;
                        // Layers are indexed [layer][col][row]. col is bounded by hitHeight and
                        // row by animFrame, and cells outside the map are skipped.
                        byte tile = this.layers[layer][col][row];
                        byte flip = this.altLayers[layer][col][row];
                        // A negative byte marks an empty cell, so only tile indices 0 to 127 can
                        // be stored.
                        if(tile >= 0) {
                           // The clip limits drawing to one cell, so the whole tileset is drawn
                           // offset to put the chosen tile there. Example: with 8 tiles per row
                           // and tileSize 16, tile 11 comes from source 48,16.
                           this.bufferGraphics.setClip(drawX, drawY, this.cellW, this.cellH);
                           int srcX = tile % tilesPerRow * this.tileSize;
                           int srcY = tile / tilesPerRow * this.tileSize;
                           // For flipped drawing, the tile's source offset is mirrored on the
                           // flipped axis: mode 1 mirrors only y, mode 2 only x, and mode 3 both.
                           // Any other value draws unflipped.
                           if(flip == 1) {
                              RandomUtil.drawFlipped(this.bufferGraphics, this.cursorImage, (byte)1, drawX - srcX, drawY - (this.cursorImage.getHeight() - srcY - this.tileSize));
                           } else if(flip == 2) {
                              RandomUtil.drawFlipped(this.bufferGraphics, this.cursorImage, (byte)2, drawX - (this.cursorImage.getWidth() - srcX - this.tileSize), drawY - srcY);
                           } else if(flip == 3) {
                              RandomUtil.drawFlipped(this.bufferGraphics, this.cursorImage, (byte)3, drawX - (this.cursorImage.getWidth() - srcX - this.tileSize), drawY - (this.cursorImage.getHeight() - srcY - this.tileSize));
                           } else {
                              this.bufferGraphics.drawImage(this.cursorImage, drawX - srcX, drawY - srcY, 0);
                           }
                        }
                     }
                  }
               }
            }

            // Records which tile the buffer's top-left cell holds. The incremental branches
            // compare against these values to detect a one-tile scroll.
            this.extraA = firstCol;
            this.extraB = firstRow;
         }

         // Cleared only after the full redraw, so setting fadeOut forces exactly one complete
         // rebuild on the next paint.
         this.fadeOut = false;
      } else {
         // scrolled by one tile: shift the buffer and draw only the new column or row
         int firstCol = -this.scrollX / this.tileSize;
         int firstRow = -this.offsetY / this.tileSize;
         int colCount = this.tileCols + 1;
         int rowCount = this.tileRows + 1;
         int lastRow = firstRow + rowCount - 1;
         int lastCol = firstCol + colCount - 1;
         int tilesPerRow = this.cursorImage.getWidth() / this.tileSize;
         // Resets the clip left over from per-cell tile drawing so the strip copies can reach the
         // whole buffer.
         this.bufferGraphics.setClip(0, 0, this.background2.getWidth(), this.background2.getHeight());
         // Only one branch runs per call, columns before rows, and each shifts the buffer by
         // exactly one cell. A diagonal step finishes its row shift on the next call. Moving more
         // than one tile between calls needs fadeOut set, because extraA and extraB jump straight
         // to the new value after a one-cell shift.
         if(this.extraA < firstCol) {
            // Each row is copied one cell to the left through the backgroundTile strip rather than
            // drawing the buffer onto itself. The freed column at the right is then filled from
            // lastCol.
            for(int row = this.tileRows; row >= 0; --row) {
               int stripY = row * this.cellW;
               this.bufferGraphics2.fillRect(0, 0, this.backgroundTile.getWidth(), this.backgroundTile.getHeight());
               this.bufferGraphics2.drawImage(this.background2, -this.cellW, -stripY, 0);
               this.bufferGraphics.drawImage(this.backgroundTile, 0, stripY, 0);
            }

            for(int layer = 0; layer < this.cursorIndex; ++layer) {
               if(lastCol >= 0 && lastCol < this.hitHeight) {
                  for(int row = firstRow; row < firstRow + rowCount; ++row) {
                     if(row >= 0 && row < this.animFrame) {
                        int drawY = (row - firstRow) * this.tileSize;
                        int drawX = (lastCol - firstCol) * this.tileSize;
                        byte tile = this.layers[layer][lastCol][row];
                        byte flip = this.altLayers[layer][lastCol][row];
                        if(tile >= 0) {
                           this.bufferGraphics.setClip(drawX, drawY, this.cellW, this.cellH);
                           int srcX = tile % tilesPerRow * this.tileSize;
                           int srcY = tile / tilesPerRow * this.tileSize;
                           if(flip == 1) {
                              RandomUtil.drawFlipped(this.bufferGraphics, this.cursorImage, (byte)1, drawX - srcX, drawY - (this.cursorImage.getHeight() - srcY - this.tileSize));
                           } else if(flip == 2) {
                              RandomUtil.drawFlipped(this.bufferGraphics, this.cursorImage, (byte)2, drawX - (this.cursorImage.getWidth() - srcX - this.tileSize), drawY - srcY);
                           } else if(flip == 3) {
                              RandomUtil.drawFlipped(this.bufferGraphics, this.cursorImage, (byte)3, drawX - (this.cursorImage.getWidth() - srcX - this.tileSize), drawY - (this.cursorImage.getHeight() - srcY - this.tileSize));
                           } else {
                              this.bufferGraphics.drawImage(this.cursorImage, drawX - srcX, drawY - srcY, 0);
                           }
                        }
                     }
                  }
               }
            }

            this.extraA = firstCol;
         } else if(this.extraA > firstCol) {
            // Mirror of the left shift: each row strip is redrawn one cell to the right, and
            // column firstCol is then drawn at x 0.
            for(int row = this.tileRows; row >= 0; --row) {
               this.bufferGraphics2.drawImage(this.background2, 0, -(row * this.tileSize), 0);
               this.bufferGraphics.drawImage(this.backgroundTile, this.cellW, row * this.tileSize, 0);
            }

            for(int layer = 0; layer < this.cursorIndex; ++layer) {
               if(firstCol >= 0 && firstCol < this.hitHeight) {
                  for(int row = firstRow; row < firstRow + rowCount; ++row) {
                     if(row >= 0 && row < this.animFrame) {
                        int drawY = (row - firstRow) * this.tileSize;
                        byte tile = this.layers[layer][firstCol][row];
                        byte flip = this.altLayers[layer][firstCol][row];
                        if(tile >= 0) {
                           this.bufferGraphics.setClip(0, drawY, this.cellW, this.cellH);
                           int srcX = tile % tilesPerRow * this.tileSize;
                           int srcY = tile / tilesPerRow * this.tileSize;
                           if(flip == 1) {
                              RandomUtil.drawFlipped(this.bufferGraphics, this.cursorImage, (byte)1, 0 - srcX, drawY - (this.cursorImage.getHeight() - srcY - this.tileSize));
                           } else if(flip == 2) {
                              RandomUtil.drawFlipped(this.bufferGraphics, this.cursorImage, (byte)2, 0 - (this.cursorImage.getWidth() - srcX - this.tileSize), drawY - srcY);
                           } else if(flip == 3) {
                              RandomUtil.drawFlipped(this.bufferGraphics, this.cursorImage, (byte)3, 0 - (this.cursorImage.getWidth() - srcX - this.tileSize), drawY - (this.cursorImage.getHeight() - srcY - this.tileSize));
                           } else {
                              this.bufferGraphics.drawImage(this.cursorImage, 0 - srcX, drawY - srcY, 0);
                           }
                        }
                     }
                  }
               }
            }

            this.extraA = firstCol;
         } else if(this.extraB < firstRow) {
            // Rows move up one cell in ascending order, so each row is read before the next copy
            // overwrites it. A descending loop would copy rows that were already shifted.
            for(int row = 1; row <= this.tileRows; ++row) {
               this.bufferGraphics2.fillRect(0, 0, this.backgroundTile.getWidth(), this.backgroundTile.getHeight());
               this.bufferGraphics2.drawImage(this.background2, 0, -row * this.cellH, 0);
               this.bufferGraphics.drawImage(this.backgroundTile, 0, (row - 1) * this.cellH, 0);
            }

            for(int layer = 0; layer < this.cursorIndex; ++layer) {
               if(lastRow >= 0 && lastRow < this.animFrame) {
                  for(int col = firstCol; col < firstCol + colCount; ++col) {
                     if(col >= 0 && col < this.hitHeight) {
                        int drawY = (lastRow - firstRow) * this.tileSize;
                        int drawX = (col - firstCol) * this.tileSize;
                        byte tile = this.layers[layer][col][lastRow];
                        byte flip = this.altLayers[layer][col][lastRow];
                        if(tile >= 0) {
                           this.bufferGraphics.setClip(drawX, drawY, this.cellW, this.cellH);
                           int srcX = tile % tilesPerRow * this.tileSize;
                           int srcY = tile / tilesPerRow * this.tileSize;
                           if(flip == 1) {
                              RandomUtil.drawFlipped(this.bufferGraphics, this.cursorImage, (byte)1, drawX - srcX, drawY - (this.cursorImage.getHeight() - srcY - this.tileSize));
                           } else if(flip == 2) {
                              RandomUtil.drawFlipped(this.bufferGraphics, this.cursorImage, (byte)2, drawX - (this.cursorImage.getWidth() - srcX - this.tileSize), drawY - srcY);
                           } else if(flip == 3) {
                              RandomUtil.drawFlipped(this.bufferGraphics, this.cursorImage, (byte)3, drawX - (this.cursorImage.getWidth() - srcX - this.tileSize), drawY - (this.cursorImage.getHeight() - srcY - this.tileSize));
                           } else {
                              this.bufferGraphics.drawImage(this.cursorImage, drawX - srcX, drawY - srcY, 0);
                           }
                        }
                     }
                  }
               }
            }

            this.extraB = firstRow;
         } else if(this.extraB > firstRow) {
            // Rows move down one cell in descending order for the same reason: row r+1 is written
            // only after it has been read.
            for(int row = this.tileRows; row >= 0; --row) {
               this.bufferGraphics2.fillRect(0, 0, this.backgroundTile.getWidth(), this.backgroundTile.getHeight());
               this.bufferGraphics2.drawImage(this.background2, 0, -(row * this.tileSize), 0);
               this.bufferGraphics.drawImage(this.backgroundTile, 0, (row + 1) * this.tileSize, 0);
            }

            for(int layer = 0; layer < this.cursorIndex; ++layer) {
               if(firstRow >= 0 && firstRow < this.animFrame) {
                  for(int col = firstCol; col < firstCol + colCount; ++col) {
                     if(col >= 0 && col < this.hitHeight) {
                        int drawX = (col - firstCol) * this.tileSize;
                        byte tile = this.layers[layer][col][firstRow];
                        byte flip = this.altLayers[layer][col][firstRow];
                        if(tile >= 0) {
                           this.bufferGraphics.setClip(drawX, 0, this.cellW, this.cellH);
                           int srcX = tile % tilesPerRow * this.tileSize;
                           int srcY = tile / tilesPerRow * this.tileSize;
                           if(flip == 1) {
                              RandomUtil.drawFlipped(this.bufferGraphics, this.cursorImage, (byte)1, drawX - srcX, 0 - (this.cursorImage.getHeight() - srcY - this.tileSize));
                           } else if(flip == 2) {
                              RandomUtil.drawFlipped(this.bufferGraphics, this.cursorImage, (byte)2, drawX - (this.cursorImage.getWidth() - srcX - this.tileSize), 0 - srcY);
                           } else if(flip == 3) {
                              RandomUtil.drawFlipped(this.bufferGraphics, this.cursorImage, (byte)3, drawX - (this.cursorImage.getWidth() - srcX - this.tileSize), 0 - (this.cursorImage.getHeight() - srcY - this.tileSize));
                           } else {
                              this.bufferGraphics.drawImage(this.cursorImage, drawX - srcX, 0 - srcY, 0);
                           }
                        }
                     }
                  }
               }
            }

            this.extraB = firstRow;
         }
      }

      // the buffer is aligned to whole tiles, so draw it at the sub-tile offset
      int bufferX = this.scrollX + -this.scrollX / this.tileSize * this.tileSize;
      int bufferY = this.offsetY + -this.offsetY / this.tileSize * this.tileSize;
      g.drawImage(this.background2, bufferX, bufferY, 0);
      RandomUtil.drawBackdrop(g);

      // eventCount is static and bounds effects2, and null slots are skipped.
      for(int i = 0; i < eventCount; ++i) {
         if(this.effects2[i] != null) {
            Effect2 effect = this.effects2[i];
            // Effects are culled against a fixed 240 by 320 screen, using half their size around
            // the centre. Level 70 draws them all regardless.
            boolean onScreen = this.currentLevel == 70
                  || !(effect.x + effect.size / 2 <= -this.scrollX || effect.y + effect.size / 2 <= -this.offsetY
                  || effect.x - effect.size / 2 >= -this.scrollX + 240 || effect.y - effect.size / 2 >= -this.offsetY + 320);
            if(onScreen && this.effects2[i].visible) {
               effect.sprite.draw(g, effect.x + this.scrollX, effect.y + this.offsetY);
            }
         }
      }

      int count = 0;
      // Only on-screen sprites are collected, so count can be less than spriteCount. Only the
      // first count entries of order and depth are valid.
      int[] order = new int[this.spriteCount];
      int[] depth = new int[this.spriteCount];
      for(int i = 0; i < depth.length; ++i) {
         if(this.isOnScreen(this.sprites[i])) {
            depth[count] = this.sprites[i].y;
            order[count] = i;
            ++count;
         }
      }

      // sort visible sprites by y so that lower ones are drawn over higher ones
      for(int i = 0; i < count; ++i) {
         for(int j = i + 1; j < count; ++j) {
            if(depth[i] > depth[j]) {
               int swapDepth = depth[i];
               depth[i] = depth[j];
               depth[j] = swapDepth;
               int swapIndex = order[i];
               order[i] = order[j];
               order[j] = swapIndex;
            }
         }
      }

      for(int i = 0; i < count; ++i) {
         // Type 63 is skipped entirely while animating2. Type 88 is only kept from drawing; its
         // labels below still run.
         if(this.sprites[order[i]] != null && this.sprites[order[i]].visible && (!this.animating2 || this.sprites[order[i]].type != 63)) {
            // Sprite 0 is hidden while bonusOn. The battle effect is drawn at its position after
            // all other sprites instead.
            if(order[i] == 0) {
               if(!this.bonusOn) {
                  this.sprites[order[i]].draw(g, this.scrollX, this.offsetY);
               }
            } else if(this.sprites[order[i]].type != 88) {
               this.sprites[order[i]].draw(g, this.scrollX, this.offsetY);
            } else if(!this.animating2) {
               this.sprites[order[i]].draw(g, this.scrollX, this.offsetY);
            }

            // Because of the 1 to 63 range check, this branch covers active sprites of types 5 to
            // 62. The 64, 65, 68 and 127 tests can never change the result.
            if(this.sprites[order[i]].type != 63 && this.sprites[order[i]].type != 64 && this.sprites[order[i]].type != 68
                  && this.sprites[order[i]].type != 1 && this.sprites[order[i]].type != 3 && this.sprites[order[i]].type != 4
                  && this.sprites[order[i]].type != 2 && this.sprites[order[i]].type != 65 && this.sprites[order[i]].type != 127
                  && this.sprites[order[i]].type >= 1 && this.sprites[order[i]].type <= 63 && this.sprites[order[i]].active) {
               int taskIndex;
               // charIndex is a 1-based index into characterNames, and 0 skips the panel. The ||
               // short-circuits when findTaskIndex returns -1, so effects is never indexed with
               // -1.
               if(this.player2.charIndex != 0 && ((taskIndex = this.findTaskIndex(this.sprites[order[i]].type)) == -1 || !this.sprites[order[i]].visible
                     || !this.effects[taskIndex].done)) {
                  this.sprites[order[i]].drawLabel(g, this.sprites[order[i]].x + this.scrollX, this.sprites[order[i]].y + this.offsetY - 35);
                  // The panel and name sit at fixed screen coordinates and are redrawn for every
                  // sprite that qualifies. Anchor 17 is HCENTER plus TOP, which centres the name
                  // at x 120.
                  RandomUtil.fillPanel(g, 16639936, 60, 0, 120, 30);
                  RandomUtil.drawColoredText(g, this.characterNames[this.player2.charIndex - 1], 120, 6, 5265275, 16777215, 17);
               }
            } else {
               int taskIndex;
               // The && order makes sure findTaskIndex returned a valid index before
               // effects[taskIndex] is read.
               if(!this.sprites[order[i]].selected && !this.sprites[order[i]].highlighted && (taskIndex = this.findTaskIndex(this.sprites[order[i]].type)) != -1
                     && this.sprites[order[i]].visible && !this.effects[taskIndex].done) {
                  // The frame is set on every paint before the label is drawn: 9 when the task is
                  // alerted, otherwise 8.
                  if(this.effects[taskIndex].alerted) {
                     this.sprites[order[i]].setFrame(9);
                  } else {
                     this.sprites[order[i]].setFrame(8);
                  }

                  this.sprites[order[i]].drawLabel(g, this.sprites[order[i]].x + this.scrollX, this.sprites[order[i]].y + this.offsetY - 35);
               }
            }

            if(this.sprites[order[i]].type == 65 && this.sprites[order[i]].active) {
               // Type 65 labels sit 15 pixels above the sprite instead of 35.
               this.sprites[order[i]].drawLabel(g, this.sprites[order[i]].x + this.scrollX, this.sprites[order[i]].y + this.offsetY - 15);
            }

            if(this.sprites[order[i]].selected || this.sprites[order[i]].highlighted) {
               this.sprites[order[i]].drawLabel(g, this.sprites[order[i]].x + this.scrollX, this.sprites[order[i]].y + this.offsetY - 35);
            }
         }
      }

      if(this.bonusOn) {
         this.battle.draw(g, this.scrollX + this.sprites[0].x, this.offsetY + this.sprites[0].y);
         if(this.flagE && this.eventIndex == this.sprites[0].type) {
            // Lifted 16 pixels higher than other labels.
            this.sprites[0].drawLabel(g, this.sprites[0].x + this.scrollX, this.sprites[0].y + this.offsetY - 35 - 16);
         }
      }

      // Blanks the whole 240 by 320 screen and redraws only sprites of types choiceA and choiceB,
      // in the same depth order. A choice value of 0 or less matches nothing.
      if(this.actionPending) {
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);

         for(int i = 0; i < count; ++i) {
            if(this.sprites[order[i]] != null && this.sprites[order[i]].visible) {
               if(this.choiceA > 0 && this.sprites[order[i]].type == this.choiceA) {
                  this.sprites[order[i]].draw(g, this.scrollX, this.offsetY);
               }

               if(this.choiceB > 0 && this.sprites[order[i]].type == this.choiceB) {
                  this.sprites[order[i]].draw(g, this.scrollX, this.offsetY);
               }

               if(this.sprites[order[i]].selected) {
                  this.sprites[order[i]].drawLabel(g, this.sprites[order[i]].x + this.scrollX, this.sprites[order[i]].y + this.offsetY - 35);
               }
            }
         }
      }
   }
}
