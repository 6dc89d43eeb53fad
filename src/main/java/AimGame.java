/*
 * A one-shot aiming scene: the aim angle sweeps back and forth between fixed bounds until key 5
 * fires a projectile, which flies in fixed point, bounces off the side margins, knocks out nearby
 * targets and sheds falling particles. reset must run first; it places the targets by simulating
 * flights from the launch point and then aims at their centroid. Each hit and each exit through
 * the top is passed to notify with checkingHits raised. handleInput counts KEY_NUM5 hits or
 * returns to aiming on KEY_NUM8 only while that flag is set.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class AimGame extends BaseScene
{
    // positions, velocities and the aim angle are fixed point with 12 fraction bits
    public int[] targetXs;
    public int[] targetYs;
    public int aimAngle;
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public boolean[] targetAlive;
    public int phase;
    public int hits;
    public int targetCount;
    public boolean launched;
    public int[] lifetimes;
    public int[] bombX;
    public int[] bombY;
    public int[] bombVelX;
    public int[] bombVelY;
    public int threshold;
    public int margin;
    public int speed;
    public int offset;
    public int spawnTimer;
    public int spawnInterval;
    public boolean leaningRight;
    public boolean leaningLeft;
    public boolean checkingHits;
    
    /**
     * Arrays are sized for the maximum of six targets and twenty particles. threshold is a pixel
     * row: the scene height plus a value read from the first sprite's frame data.
     */
    public AimGame(final int originX, final int originY) {
        this.targetXs = new int[6];
        this.targetYs = new int[6];
        this.targetAlive = new boolean[6];
        this.targetCount = 3;
        this.launched = false;
        this.lifetimes = new int[20];
        this.bombX = new int[20];
        this.bombY = new int[20];
        this.bombVelX = new int[20];
        this.bombVelY = new int[20];
        this.background = new Sprite(Sprite.load(786437), false);
        this.layout(originX, originY);
        this.sprites = new Sprite[7];
        this.sprites[0] = new Sprite(Sprite.load(131120), true);
        this.sprites[1] = new Sprite(Sprite.load(131146), true);
        this.sprites[2] = new Sprite(Sprite.load(524311), true);
        this.sprites[3] = new Sprite(Sprite.load(131119), true);
        this.sprites[4] = new Sprite(Sprite.load(131113), false);
        this.sprites[5] = new Sprite(Sprite.load(131114), false);
        this.sprites[6] = new Sprite(Sprite.load(131121), false);
        this.offset = this.height << 6;
        this.sprites[0].setFrame(0);
        this.threshold = this.height + this.sprites[0].getFrameData()[this.sprites[0].frameOffset + 3];
    }
    
    @Override
    public final void update(final int dt) {
        // Phase 1 is aiming; any other phase moves the projectile. The sweep rate grows by 7 per
        // level.
        if (this.phase == 1) {
            if (this.leaningLeft) {
                this.aimAngle -= dt * (this.speed + this.level * 7);
            }
            if (this.leaningRight) {
                this.aimAngle += dt * (this.speed + this.level * 7);
            }
            // The angle is clamped to 160..224 in whole units (655360 = 160 << 12, 917504 = 224 <<
            // 12). Hitting either bound reverses the sweep direction.
            if (this.aimAngle < 655360) {
                this.aimAngle = 655360;
                this.leaningRight = true;
                this.leaningLeft = false;
            }
            if (this.aimAngle > 917504) {
                this.aimAngle = 917504;
                this.leaningRight = false;
                this.leaningLeft = true;
            }
        }
        else {
            this.posX += this.velX * dt;
            this.posY += this.velY * dt;
            // Shift binds looser than minus, so the right bound is (width - margin) << 12. Only
            // the horizontal velocity reflects; the top edge is handled below.
            if (this.posX < this.margin << 12 || this.posX >= this.width - this.margin << 12) {
                this.velX = -this.velX;
            }
            for (int i = 0; i < this.targetCount; ++i) {
                // A hit is a square test: both axis distances must be under margin pixels. A dead
                // target can't be hit twice.
                if (this.targetAlive[i] && Math.abs(this.posX - this.targetXs[i]) < this.margin << 12 && Math.abs(this.posY - this.targetYs[i]) < this.margin << 12) {
                    this.targetAlive[i] = false;
                    this.checkingHits = true;
                    this.burst(this.originX + (this.targetXs[i] >> 12), this.originY + (this.targetYs[i] >> 12));
                    this.notify(Canvas.KEY_NUM5, 0);
                    this.checkingHits = false;
                }
            }
            // posY >> 12 is compared in pixels. The three launch sprites restart once, the first
            // time the projectile rises above threshold.
            if (!this.launched && this.posY >> 12 < this.threshold) {
                this.launched = true;
                this.sprites[4].setFrame(0);
                this.sprites[6].setFrame(0);
                this.sprites[5].setFrame(0);
            }
            // Leaving the top edge ends the shot. launched is cleared so the launch animation can
            // restart on the next shot.
            if (this.posY < 0) {
                this.launched = false;
                this.checkingHits = true;
                this.notify(Canvas.KEY_NUM8, 0);
                this.checkingHits = false;
            }
        }
        this.updateBombs(dt);
        for (int j = 0; j < 7; ++j) {
            this.sprites[j].update(dt);
        }
        // The launcher's lift follows the first sprite's offset, stored with 10 extra fraction
        // bits so that offset >> 12 in render yields offset / 4 pixels.
        this.offset = this.sprites[0].getOffset() << 10;
    }
    
    private void updateBombs(final int dt) {
        for (int i = 0; i < 20; ++i) {
            if (this.lifetimes[i] > 0) {
                // Lifetimes drop by dt + 1, so particles still age when dt is 0.
                this.lifetimes[i] -= dt + 1;
                // Horizontal damping is 90% per call, independent of dt, while gravity adds 2 per
                // unit of dt.
                this.bombVelX[i] = this.bombVelX[i] * 90 / 100;
                this.bombVelY[i] += 2 * dt;
                this.bombX[i] += this.bombVelX[i] * dt;
                this.bombY[i] += this.bombVelY[i] * dt;
                // A particle that falls below the threshold row is retired at once.
                if (this.bombY[i] >> 12 > this.threshold) {
                    this.lifetimes[i] = -1;
                }
            }
        }
        if (this.phase != 1) {
            // Particles spawn only while the projectile is in flight. Each interval elapsed spawns
            // one at the projectile with its horizontal velocity, and the next interval is random.
            // If all twenty slots are busy, that spawn is dropped.
            for (this.spawnTimer += dt; this.spawnTimer > this.spawnInterval; this.spawnTimer -= this.spawnInterval, this.spawnInterval = this.random(100)) {
                for (int j = 0; j < 20; ++j) {
                    if (this.lifetimes[j] <= 0) {
                        this.lifetimes[j] = 500;
                        this.bombX[j] = this.posX;
                        this.bombY[j] = this.posY;
                        this.bombVelX[j] = this.velX;
                        this.bombVelY[j] = 0;
                        break;
                    }
                }
            }
        }
    }
    
    public final void render(final Graphics graphics) {
        final int centerX = this.originX + (this.width >> 1);
        // The launcher's centre sits offset >> 12 pixels above the bottom edge of the scene.
        final int centerY = this.originY + this.height - (this.offset >> 12);
        graphics.setClip(0, 0, AppEngine.getWidth(), AppEngine.getHeight());
        this.sprites[0].draw(graphics, this.originX, this.originY + this.height);
        graphics.setColor(7649760);
        // The aim line runs from the launcher centre, scaled by width and height separately.
        graphics.drawLine(centerX, centerY, centerX + (MathUtil.cos(this.aimAngle >> 12) * this.width >> 11), centerY + (MathUtil.sin(this.aimAngle >> 12) * this.height >> 11));
        // All targets share one small circular wobble driven by tick.
        final int wobbleX = MathUtil.cos(this.tick >> 2) >> 9;
        final int wobbleY = MathUtil.sin(this.tick >> 2) >> 9;
        for (int i = 0; i < this.targetCount; ++i) {
            if (this.targetAlive[i]) {
                this.sprites[2].draw(graphics, wobbleX + this.originX + (this.targetXs[i] >> 12), wobbleY + this.originY + (this.targetYs[i] >> 12));
            }
        }
        if (this.phase == 2) {
            this.sprites[3].draw(graphics, this.originX + (this.posX >> 12), this.originY + (this.posY >> 12));
        }
        final int frameCount = this.sprites[1].getFrameCount();
        final int frameStep = (frameCount << 12) / 96;
        // The angle is mapped to a launcher frame through a - 144. With 12 frames, frameStep is
        // 512, so a = 160 gives frame 2 and a = 224 gives frame 10.
        final int frame = (-16 + (this.aimAngle >> 12) - 128) * frameStep >> 12;
        this.sprites[1].setFrame(frame);
        this.sprites[1].draw(graphics, centerX, centerY - Math.abs(MathUtil.sin(this.tick >> 3) * (this.height / 12) >> 12));
        if (this.launched) {
            int spriteIndex = 4;
            // Below 180 sprite 6 is drawn, above 212 sprite 5, and in between sprite 4.
            if (this.aimAngle >> 12 < 180) {
                spriteIndex = 6;
            }
            if (this.aimAngle >> 12 > 212) {
                spriteIndex = 5;
            }
            this.sprites[spriteIndex].draw(graphics, this.originX, this.originY + this.height);
        }
        for (int j = 0; j < 20; ++j) {
            if (this.lifetimes[j] > 0) {
                graphics.setClip(0, 0, AppEngine.getWidth(), AppEngine.getHeight());
                graphics.setColor(33023);
                // Particles are drawn as 2x2 squares at their pixel positions.
                graphics.fillRect(this.originX + (this.bombX[j] >> 12), this.originY + (this.bombY[j] >> 12), 2, 2);
            }
        }
        graphics.setClip(0, 0, AppEngine.getWidth(), AppEngine.getHeight());
    }
    
    public final void reset() {
        this.hits = 0;
        this.checkingHits = false;
        // The target count is 3 plus level, capped at 6; level 2 gives 5.
        this.targetCount = Math.max(Math.min(3 + this.level, 6), 3);
        this.speed = Math.max(100, 100 + this.level * 5);
        // margin is both the bounce inset and the hit radius; a width of 210 gives 10.
        this.margin = this.width / 21;
        int previousAngle = 0;
        for (int i = 0; i < this.targetCount; ++i) {
            this.targetAlive[i] = true;
            int angle = 160 + this.random(64);
            // The first target takes any angle. Each later angle is redrawn until it lies within
            // targetCount * 10 of the previous one, which keeps the targets spread along similar
            // paths.
            for (; previousAngle != 0 && Math.abs(angle - previousAngle) > this.targetCount * 10; angle = 160 + this.random(64)) {}
            previousAngle = angle;
            // posX and posY are used as scratch space here: each target is placed by simulating a
            // flight of `steps` moves from the launch point at 15 times the unit direction.
            this.posX = this.width >> 1 << 12;
            this.posY = (this.height << 12) - this.offset;
            this.velX = MathUtil.cos(angle) * 15;
            this.velY = MathUtil.sin(angle) * 15;
            final int steps = 20 + this.random(Math.min(40, this.level * 5));
            for (int j = 0; j < steps; ++j) {
                this.posX += this.velX;
                this.posY += this.velY;
                if (this.posX < this.margin << 12) {
                    this.velX = -this.velX;
                }
                if (this.posX >= this.width - this.margin << 12) {
                    this.velX = -this.velX;
                }
                // On reaching the top margin the last move is undone, so the target stays below
                // it.
                if (this.posY < this.margin << 12) {
                    this.posX -= this.velX;
                    this.posY -= this.velY;
                    break;
                }
            }
            this.targetXs[i] = this.posX;
            this.targetYs[i] = this.posY;
        }
        this.phase = 1;
        // The projectile is returned to the launch point after the simulations.
        this.posX = this.width >> 1 << 12;
        this.posY = (this.height << 12) - this.offset;
        int centerX = 0;
        int centerY = 0;
        for (int k = 0; k < this.targetCount; ++k) {
            centerX += this.targetXs[k];
            centerY += this.targetYs[k];
        }
        centerX /= this.targetCount;
        centerY /= this.targetCount;
        // The initial aim points at the targets' centroid, in the same 12-bit fixed point as the
        // clamp bounds.
        this.aimAngle = MathUtil.atan2(centerY - this.posY, centerX - this.posX) << 12;
        // The sweep first moves right when the centroid is at or right of centre, and left
        // otherwise.
        if (centerX >> 12 < this.width >> 1) {
            this.leaningRight = false;
        }
        else {
            this.leaningRight = true;
        }
        this.leaningLeft = !this.leaningRight;
    }
    
    @Override
    public final int handleInput(final int key) {
        // Key 0 and every aiming-phase key return 3; only key 5 changes state while aiming.
        if (key == 0) {
            return 3;
        }
        final int action = AppEngine.toKeyCode(key);
        if (this.phase == 1) {
            if (action == Canvas.KEY_NUM5) {
                this.phase = 2;
                // Firing uses the unscaled unit direction of the current angle. The lean flags
                // flip, so the sweep resumes in the opposite direction when aiming returns.
                this.velX = MathUtil.cos(this.aimAngle >> 12);
                this.velY = MathUtil.sin(this.aimAngle >> 12);
                this.leaningRight = !this.leaningRight;
                this.leaningLeft = !this.leaningLeft;
            }
            return 3;
        }
        // Hits count only while checkingHits is set. The return is 0 once every target is down and
        // 2 otherwise.
        if (this.checkingHits && action == Canvas.KEY_NUM5) {
            ++this.hits;
            if (this.hits == this.targetCount) {
                return 0;
            }
            return 2;
        }
        else {
            // An exit through the top returns the scene to aiming at the launch point; targets
            // already hit stay down.
            if (this.checkingHits && action == Canvas.KEY_NUM8) {
                this.phase = 1;
                this.posX = this.width >> 1 << 12;
                this.posY = (this.height << 12) - this.offset;
            }
            return 3;
        }
    }
    
    @Override
    public final boolean isActive(final int mode) {
        return true;
    }
}
