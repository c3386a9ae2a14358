package com.velremex.crypto.alg.cube;

import com.velremex.crypto.alg.shuffler.Shuffler;

public class CubeMovesGenerator {
    
    public static class Builder {
        private final int cubeSize;
        private final int cubeDimension;
        private CubeMoveArray cubeMoves;

        public Builder(int cubeSize, int cubeDimension) {
            this.cubeSize = cubeSize;
            this.cubeDimension = cubeDimension;
        }

        public CubeMoveArray getMoves(){
            return this.cubeMoves;
        }

        public Builder generateMovesFrom(byte[] input) {
            var numberOfMoves = cubeSize * cubeDimension * 2 ; // every line on each axis, in 2 directions
            var moves= new CubeMove[numberOfMoves];
            int pos=0;

            for(int i=0; i<numberOfMoves; i++){
                pos %= input.length;
                moves[i] = CubeMove.valueOf(numberOfMoves, Byte.toUnsignedInt(input[pos]) % numberOfMoves + 1);
                pos++;

            }
            this.cubeMoves = new CubeMoveArray(moves);
            return this;
        }

        public Builder shuffle(Shuffler  shuffler){

            shuffler.shuffle(cubeMoves);
            return this;
        }

        /**
         * Post processing step for the generated moves.
         *
         * It takes the cube dimension and checks to see if any
         * move is repeated more than that many times in a row.
         * A move that is replaced gets a deterministic replacement
         * created by adding a constant to the move number.
         * @param additiveOnNthRepetition amount to add to the move number if we are replacing this move
         * @return this builder
         */
        public Builder replaceNthRepetition(int additiveOnNthRepetition) {
            var moves = this.cubeMoves.getValue();
            var moveSize = moves.length;
            if(moveSize == 0){
                return this;
            }
            CubeMove last;
            int repetitionsCount=1;
            last = moves[0];
            for(int i = 1; i < moveSize; i++){
                repetitionsCount = last.equals(moves[i]) ? repetitionsCount+1 : 1;
                if(repetitionsCount > cubeDimension){
                    int moveNumber = (moves[i].getMoveNumber() + additiveOnNthRepetition) % moveSize;
                    if(moveNumber == 0) moveNumber = moveSize;
                    moves[i] = CubeMove.valueOf(moveSize, moveNumber);
                }
                last = moves[i];
            }
            return this;
        }
    }
}
